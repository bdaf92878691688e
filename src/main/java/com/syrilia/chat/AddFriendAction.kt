package com.syrilia.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.syrilia.chat.im.IMClient

/** 添加好友 */
suspend fun addFriendAndNotify(
    im: IMClient,
    uid: String,
    ctx: Context,
    actionErr: MutableState<String?>
) {
    val r = im.addFriend(uid)
    // On failure the message is stored and toasted, with a fallback when it is null.
    if (!r.first) {
        actionErr.value = r.second ?: "添加失败"
        Toast.makeText(ctx, r.second ?: "添加失败", Toast.LENGTH_LONG).show()
    } else {
        // Success clears any earlier error.
        actionErr.value = null
        Toast.makeText(ctx, "已发送好友申请", Toast.LENGTH_SHORT).show()
    }
}
