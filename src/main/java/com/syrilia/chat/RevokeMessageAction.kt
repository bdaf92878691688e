/*
 * Revokes a group message through the IM client and updates shared Compose state. A failed result
 * is stored in err and toasted. On success the message is marked as revoked by the local user, and
 * the timeline is reloaded from local history with a reversed copy kept alongside.
 */
package com.syrilia.chat

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.syrilia.chat.im.IMClient
import com.syrilia.chat.im.ImMessageCompat
import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.delay

internal suspend fun revokeMessageAndRefresh(
    im: IMClient,
    msg: V2TIMMessage,
    ctx: Context,
    groupId: String,
    err: MutableState<String?>,
    revokedMessages: MutableState<Map<String, String>>,
    revokedSeqs: MutableState<Map<Long, String>>,
    msgs: MutableState<List<V2TIMMessage>>,
    reversedMsgs: MutableState<List<V2TIMMessage>>
) {
    try {
        val r = im.revokeMessage(msg)
        Log.d("GroupChat",
            "[revoke] targetId=${ImMessageCompat.msgIdOf(msg)} seq=${ImMessageCompat.seqOf(msg)} result=${r.first} err=${r.second}")
        if (!r.first) {
            err.value = r.second
            Toast.makeText(ctx, "撤回失败：${r.second ?: "unknown"}", Toast.LENGTH_LONG).show()
            return
        }
        val revokerName = "你"
        val msgId = ImMessageCompat.msgIdOf(msg)
        val msgSeq = ImMessageCompat.seqOf(msg)
        // The message ID is preferred; a null or blank ID falls back to the sequence, and if both
        // are missing nothing is marked.
        if (!msgId.isNullOrBlank()) {
            revokedMessages.value = revokedMessages.value + (msgId to revokerName)
        } else if (msgSeq != null) {
            revokedSeqs.value = revokedSeqs.value + (msgSeq to revokerName)
        }
        // 撤回后从本地缓存重新拉一遍时间线
        delay(300L)
        // Loads up to 50 local messages, sorted by ThenBySeq over TimestampComparator;
        // reversedMsgs is set afterwards so that it mirrors this new list.
        msgs.value = im.getGroupHistoryLocalOnly(groupId, 50, null).sortedWith(ThenBySeq(TimestampComparator()))
        reversedMsgs.value = msgs.value.reversed()
    } catch (e: Exception) {
        err.value = "Revoke failed: ${e.message}"
    }
}
