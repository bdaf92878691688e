/*
 * Sends a group text, with @-mentions when user ids are given, then clears the input, shows the
 * sent message and scrolls to it, and finally replaces the list with up to 50 locally stored
 * messages.
 */
package com.syrilia.chat

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage

suspend fun sendMessageAndRefresh(
    atUserIds: List<String>,
    text: String,
    client: IMClient,
    groupId: String,
    listState: LazyListState,
    atTokenMapState: MutableState<Map<String, String>>,
    errState: MutableState<String?>,
    textFieldValueState: MutableState<TextFieldValue>,
    msgsState: MutableState<List<V2TIMMessage>>,
    reversedMsgsState: MutableState<List<V2TIMMessage>>
) {
    if (atUserIds.isNotEmpty()) {
        Log.d(
            "GroupChatDetail",
            "📤 发送@消息 | text=$text | atUserIds=$atUserIds | atTokenMap=${atTokenMapState.value}"
        )
    }
    val r = if (atUserIds.isNotEmpty()) client.sendGroupTextAt(groupId, text, atUserIds) else client.sendGroupText(groupId, text)
    // Returning before the clears keeps the typed text and token map, so a failed send can be
    // retried.
    if (r.first == null) { errState.value = r.second; return }
    textFieldValueState.value = TextFieldValue("")
    atTokenMapState.value = emptyMap()
    // Order is timestamp, then seq, then msgID, with a null msgID sorting as empty.
    r.first?.let { sent ->
        msgsState.value = (msgsState.value + sent).sortedWith(compareBy<V2TIMMessage> { it.timestamp }.thenBy { it.seq }.thenBy { it.msgID ?: "" })
        // The reversed copy puts the newest message at index 0, which item 0 scrolls to.
        reversedMsgsState.value = msgsState.value.reversed()
        listState.animateScrollToItem(0)
    }
    // Reload the latest local history so the list matches the stored conversation
    val list = client.getGroupHistoryLocalOnly(groupId, 50, null)
    // An empty local history leaves the list built above in place.
    if (list.isNotEmpty()) {
        msgsState.value = list.sortedWith(compareBy<V2TIMMessage> { it.timestamp }.thenBy { it.seq }.thenBy { it.msgID ?: "" })
        reversedMsgsState.value = msgsState.value.reversed()
        listState.animateScrollToItem(0)
    }
}
