/*
 * Adds incoming messages from this chat's peer, skipping IDs already listed, keeps MessageOrder,
 * and marks the conversation read.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.flow.FlowCollector

class ChatDetailMessageCollector(
    private val peerId: String,
    private val im: IMClient,
    private val msgs: MutableState<List<V2TIMMessage>>
) : FlowCollector<V2TIMMessage> {
    override suspend fun emit(value: V2TIMMessage) {
        val m = value
        if (m.userID == peerId) {
            val id = m.msgID
            // A message with no ID can't be matched, so it is always added.
            if (id == null || msgs.value.none { it.msgID == id }) {
                msgs.value = (msgs.value + m).sortedWith(MessageOrder)
            }
            im.markC2CRead(peerId)
        }
    }
}
