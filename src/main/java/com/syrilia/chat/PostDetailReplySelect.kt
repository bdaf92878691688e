/*
 * Reply callback that stores the tapped comment in the shared replying-to state, overwriting any
 * comment chosen earlier.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.CommentItem

/** 评论回复回调：记录当前正在回复的评论。 */
internal class PostDetailReplySelect(
    private val replyingToState: MutableState<CommentItem?>
) : (CommentItem) -> Unit {
    override fun invoke(comment: CommentItem) {
        replyingToState.value = comment
    }
}
