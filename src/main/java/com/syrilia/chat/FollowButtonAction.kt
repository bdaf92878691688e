/*
 * Handles a follow-button click for a post's author. invoke launches a coroutine on the given
 * scope and calls api.followUser with the author's uid. The result is written into the shared
 * hasFollowed state, which the button content reads. Success and failure are both reported with a
 * short toast.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.PostItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FollowButtonAction(
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val post: PostItem,
    private val context: Context,
    private val hasFollowed: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val r = api.followUser(post.author_uid)
                // Only code 0 counts as success. Any other code shows the response's msg and
                // leaves hasFollowed unchanged.
                if (r.code == 0) {
                    // Without a "following" flag in the response, toggle the current state
                    val following = (r.data as Map<*, *>?)?.get("following") as? Boolean ?: !hasFollowed.value
                    hasFollowed.value = following
                    Toast.makeText(context, if (hasFollowed.value) "已关注" else "已取消关注", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "操作失败：${r.msg}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Network or parsing exceptions are caught here, so they do not escape the
                // launched coroutine. The state stays as it was.
                Toast.makeText(context, "操作失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
