/*
 * Records who revoked each message by adding a msgId-to-name entry to the shared map. When the
 * event has no operator nickname, the name comes from the backend user lookup, then from the IM
 * cached profile, and then from the raw operator ID. A fixed fallback label is used only when no
 * operator ID is present either.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import com.syrilia.chat.im.ImStateManager
import kotlinx.coroutines.flow.FlowCollector

internal class RevokedInfoCollector(
    private val api: ApiService,
    private val userCache: Map<String, UserItem>,
    private val im: IMClient,
    private val revokedMessages: MutableState<Map<String, String>>
) : FlowCollector<ImStateManager.RevokedInfo> {
    override suspend fun emit(value: ImStateManager.RevokedInfo) {
        val info = value
        if (info.msgId.isBlank()) return
        var opName = info.operatorNick?.takeIf { it.isNotBlank() }
        val opId = info.operatorId
        if (opName.isNullOrBlank() && !opId.isNullOrBlank()) {
            val u = ensureBackendUser(api, opId, userCache)
            opName = u?.username
                ?: im.getCachedProfile(opId)?.nickName?.takeIf { it.isNotBlank() }
                ?: opId
        }
        val displayName = opName.takeIf { !it.isNullOrBlank() } ?: "未知用户"
        // Adding the pair replaces any earlier name stored under the same msgId.
        revokedMessages.value = revokedMessages.value + (info.msgId to displayName)
    }
}
