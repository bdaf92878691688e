/*
 * Takes a new token string and launches a coroutine on the given scope to save it through
 * setTokenJob, returning before the write finishes.
 */
package com.syrilia.chat

import com.syrilia.chat.data.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lambda：收到新 token → 写入存储 */
internal class NewTokenHandler(
    private val scope: CoroutineScope,
    private val tokenStore: TokenStore
) : (String) -> Unit {
    override fun invoke(newToken: String) {
        scope.launch { setTokenJob(tokenStore, newToken) }
    }
}
