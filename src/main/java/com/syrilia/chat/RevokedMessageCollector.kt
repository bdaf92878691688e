/*
 * Labels revoked message ids that arrive on a flow with who revoked them, and keeps those labels
 * in shared state.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.flow.FlowCollector

internal class RevokedMessageCollector(
    private val groupId: String,
    private val revokedMessages: MutableState<Map<String, String>>,
    private val msgs: MutableState<List<V2TIMMessage>>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.isBlank()) return
        // Repeated ids keep their first label.
        if (revokedMessages.value.containsKey(value)) return

        val revokedMsg = msgs.value.firstOrNull { it.msgID == value }
        // Assigning a new map lets observers see each entry; the own-user label needs the message
        // to be loaded, in this group and sent by the user.
        revokedMessages.value =
            if (revokedMsg != null && revokedMsg.groupID == groupId) {
                var operatorInfo = "未知用户"
                if (revokedMsg.isSelf) operatorInfo = "你"
                revokedMessages.value + (value to operatorInfo)
            } else {
                revokedMessages.value + (value to "未知用户")
            }
    }
}
