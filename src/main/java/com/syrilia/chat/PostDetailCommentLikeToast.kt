/*
 * Comment-like callback that ignores which comment was tapped and only shows a short
 * not-yet-available toast.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast
import com.syrilia.chat.data.CommentItem

/** 评论点赞回调：提示该功能尚未开放。 */
internal class PostDetailCommentLikeToast(
    private val context: Context
) : (CommentItem) -> Unit {
    override fun invoke(comment: CommentItem) {
        Toast.makeText(context, "评论点赞功能开发中", Toast.LENGTH_SHORT).show()
    }
}
