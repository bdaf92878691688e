package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage

internal suspend fun deleteMessageAndUpdate(im: IMClient, target: V2TIMMessage, err: MutableState<String?>, msgs: MutableState<List<V2TIMMessage>>, pendingDelete: MutableState<V2TIMMessage?>) {
    val r = im.deleteMessages(listOf(target))
    // The null check keeps a null target ID from matching every message that also lacks an ID.
    if (r.first) {
        // On success, drop the message from the local list, matched by ID or by identity.
        msgs.value = msgs.value.filterNot { (it.msgID != null && it.msgID == target.msgID) || it === target }
    } else { err.value = r.second ?: "删除失败" }
    // Cleared on both success and failure, so the pending state never outlives the attempt.
    pendingDelete.value = null
}
