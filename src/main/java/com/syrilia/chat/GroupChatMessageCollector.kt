/*
 * Handles incoming IM messages for one group. Each new message is merged into a list sorted by
 * timestamp, and a reversed copy of that list is kept so the newest message sits at index 0. The
 * collector then marks the group read and scrolls to that top item. Group tips of type 8 that name
 * the current user also update the shared mute deadline and muted flag.
 */
package com.syrilia.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.flow.FlowCollector

internal class GroupChatMessageCollector(
    private val groupId: String,
    private val im: IMClient,
    private val listState: LazyListState,
    private val me: MeResp?,
    private val msgs: MutableState<List<V2TIMMessage>>,
    private val reversedMsgs: MutableState<List<V2TIMMessage>>,
    private val muteUntil: MutableState<Long>,
    private val isMuted: MutableState<Boolean>
) : FlowCollector<V2TIMMessage> {
    override suspend fun emit(value: V2TIMMessage) {
        val message = value
        if (message.groupID != groupId) return
        // A message whose non-null msgID is already in the list is dropped as a duplicate, but a
        // message with a null msgID is always appended.
        val added = if (message.msgID != null && msgs.value.any { it.msgID == message.msgID }) {
            false
        } else {
            msgs.value = (msgs.value + message).sortedBy { it.timestamp }
            reversedMsgs.value = msgs.value.reversed()
            true
        }
        // This runs for duplicates too; only the scroll depends on whether the message was added.
        im.markGroupRead(groupId)
        if (added) {
            listState.animateScrollToItem(0)
        }
        val elem = message.groupTipsElem ?: return
        if (elem.type != 8) return
        try {
            val myId = me?.im_user_id?.takeIf { it.isNotEmpty() } ?: return
            val changes = elem.memberChangeInfoList ?: return
            for (info in changes) {
                val uid = try {
                    // The user ID is read by reflection, and an entry is skipped if the call fails
                    // or the result is not a String.
                    info.javaClass.getMethod("getUserID").invoke(info) as? String
                } catch (_: Exception) { null } ?: continue
                if (uid != myId) continue
                val muteTime = try {
                    (info.javaClass.getMethod("getMuteTime").invoke(info) as? Long) ?: 0L
                } catch (_: Exception) { 0L }
                val nowSec = System.currentTimeMillis() / 1000L
                if (muteTime <= 0L) {
                    muteUntil.value = 0L
                    isMuted.value = false
                } else {
                    // Values more than a year ahead are taken as absolute timestamps, otherwise as a duration
                    val absolute = if (muteTime > nowSec + 365L * 24 * 3600) muteTime else nowSec + muteTime
                    // For example, with nowSec 1000 and muteTime 600 this stores 1600, so isMuted
                    // becomes true.
                    muteUntil.value = absolute
                    isMuted.value = muteUntil.value > nowSec
                }
            }
        } catch (_: Exception) {
        }
    }
}
