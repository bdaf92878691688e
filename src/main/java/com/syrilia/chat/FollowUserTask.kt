/*
 * Sends a follow request for one user and copies the result into shared Compose state. A short
 * toast reports the result whether the request succeeds or fails.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.UserItem

internal class FollowUserTask(
    private val api: ApiService,
    private val user: UserItem,
    private val ctx: Context,
    private val isFollowLoading: MutableState<Boolean>,
    private val hasFollowed: MutableState<Boolean>
) {
    suspend fun execute() {
        // The loading flag goes up before the request. The outer finally lowers it on every path,
        // including when the request throws.
        isFollowLoading.value = true
        try {
            try {
                val r = api.followUser(user.uid)
                if (r.code == 0) {
                    // If data is not a Map, this cast throws and the failure toast is shown. If
                    // data is {following=false}, hasFollowed becomes false whatever it was before.
                    // If data is null or "following" is not a Boolean, a true state becomes false.
                    val d = r.data as Map<*, *>?
                    // Without a reported state from the server, flip the local one
                    val f = d?.get("following") as? Boolean
                        ?: !hasFollowed.value
                    hasFollowed.value = f
                    Toast.makeText(ctx, if (hasFollowed.value) "已关注" else "已取消关注", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    Toast.makeText(ctx, "操作失败：${r.msg}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(ctx, "操作失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        } finally {
            isFollowLoading.value = false
        }
    }
}
