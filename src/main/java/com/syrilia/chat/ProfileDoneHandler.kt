/*
 * Ends profile entry by saving the temp token to the store and clearing needProfile.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 完成资料填写后保存 temp token 并退出资料填写 */
internal class ProfileDoneHandler(
    private val scope: CoroutineScope,
    private val tokenStore: TokenStore,
    private val tempToken: MutableState<String?>,
    private val needProfile: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // tempToken is read when the coroutine runs, not now; a null there clears the stored
        // token.
        scope.launch { setTempTokenJob(tokenStore, tempToken) }
        needProfile.value = false
    }
}
