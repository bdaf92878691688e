/*
 * Sends a voice message and, on success, reloads local group history into both message lists and
 * scrolls to item 0; on failure it only sets the error.
 */
package com.syrilia.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage

internal suspend fun sendVoiceAndReload(
    im: IMClient,
    groupId: String,
    filePath: String,
    duration: Int,
    listState: LazyListState,
    msgs: MutableState<List<V2TIMMessage>>,
    reversedMsgs: MutableState<List<V2TIMMessage>>,
    err: MutableState<String?>
) {
    val result = im.sendGroupSound(groupId, filePath, duration)
    // No sent message means the send failed; the second value carries the error text
    if (result.first == null) {
        err.value = result.second
    } else {
        val list = im.getGroupHistoryLocalOnly(groupId, 50, null)
        msgs.value = list.sortedWith(ThenBySeq(TimestampComparator()))
        // The reversed list mirrors the sorted one.
        reversedMsgs.value = msgs.value.reversed()
        // Scrolling is skipped for an empty list, which has no item 0.
        if (list.isNotEmpty()) listState.animateScrollToItem(0)
    }
}
