/*
 * Logs out of the IM client at once, then clears the stored token in a coroutine on the given
 * scope, so invoke returns before the store is written.
 */
package com.syrilia.chat

import com.syrilia.chat.data.TokenStore
import com.syrilia.chat.im.IMClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lambda：退出登录 */
internal class LogoutHandler(
    private val imClient: IMClient,
    private val scope: CoroutineScope,
    private val tokenStore: TokenStore
) : () -> Unit {
    override fun invoke() {
        imClient.logout()
        scope.launch { clearTokenJob(tokenStore) }
    }
}
