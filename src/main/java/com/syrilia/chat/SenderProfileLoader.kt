/*
 * Single-sender form of the prefetch: a backend lookup into userCache via ensureBackendUser, then
 * an IM profile fetch for that one id.
 */
package com.syrilia.chat

import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import kotlinx.coroutines.CoroutineScope

/** 加载某个 senderId 的后端用户信息与 IM 资料。 */
internal class SenderProfileLoader(
    private val api: ApiService,
    private val senderId: String,
    private val userCache: MutableMap<String, UserItem>,
    private val im: IMClient,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        ensureBackendUser(api, senderId, userCache)
        // runCatching discards any IM error.
        runCatching { im.batchFetchProfiles(listOf(senderId)) }
    }
}
