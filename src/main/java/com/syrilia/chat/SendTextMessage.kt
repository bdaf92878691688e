/*
 * Sends a text message to a peer, adds it to the list and scrolls to index 0, then replaces the
 * list with up to 50 messages from local history.
 */
package com.syrilia.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage

suspend fun sendTextMessage(
    im: IMClient,
    peerId: String,
    content: String,
    listState: LazyListState,
    errorState: MutableState<String?>,
    inputState: MutableState<String>,
    msgs: MutableState<List<V2TIMMessage>>,
) {
    val r = im.sendC2CText(peerId, content)
    // On failure the input text is kept and the error text goes to errorState.
    if (r.first == null) {
        errorState.value = r.second
        return
    }
    inputState.value = ""
    r.first?.let { sent ->
        msgs.value = (msgs.value + sent).sortedWith(MessageOrder)
        listState.animateScrollToItem(0)
    }
    // The added message is then overwritten by local history, and an empty history leaves the list
    // empty.
    val list = im.getC2CHistoryLocalOnly(peerId, 50, null)
    msgs.value = list.sortedWith(MessageOrder)
    if (list.isNotEmpty()) listState.animateScrollToItem(0)
}
