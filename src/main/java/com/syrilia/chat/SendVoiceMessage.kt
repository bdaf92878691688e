package com.syrilia.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage
import java.io.File

internal suspend fun sendVoiceMessage(im: IMClient, peerId: String, file: File, duration: Int, listState: LazyListState, msgs: MutableState<List<V2TIMMessage>>, err: MutableState<String?>) {
    val r = im.sendC2CSound(peerId, file.absolutePath, duration)
    // A null sent message means failure; the second value carries the error text.
    if (r.first == null) {
        err.value = r.second
        return
    }
    // Reload the local history so the sent message shows up.
    val list = im.getC2CHistoryLocalOnly(peerId, 50, null)
    msgs.value = list.sortedWith(MessageOrder)
    // The empty check skips scrolling when index 0 does not exist.
    if (list.isNotEmpty()) listState.animateScrollToItem(0)
}
