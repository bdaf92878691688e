/*
 * Fills userCache from the backend one id at a time via ensureBackendUser, then asks IM for all
 * ids in one batch call.
 */
package com.syrilia.chat

import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import kotlinx.coroutines.CoroutineScope

/** 批量获取昵称头像(后端+IM)。 */
internal class ProfilePrefetcher(
    private val idsToPrefetch: List<String>,
    private val im: IMClient,
    private val api: ApiService,
    private val userCache: MutableMap<String, UserItem>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        for (uid in idsToPrefetch) {
            ensureBackendUser(api, uid, userCache)
        }
        // IM 资料获取失败时忽略
        try {
            // Backend lookups have already run; any throw from this batch is swallowed and leaves
            // them in place.
            im.batchFetchProfiles(idsToPrefetch)
        } catch (e: Throwable) {
        }
    }
}
