/*
 * Suspends while writing the current temp token value, possibly null, to the token store.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.TokenStore

/** 提交资料后将 temp token 写入正式存储 */
internal suspend fun setTempTokenJob(
    tokenStore: TokenStore,
    tempToken: MutableState<String?>
) {
    tokenStore.setToken(tempToken.value)
}
