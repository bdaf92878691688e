/*
 * Click action that opens a post's detail view by updating two shared states.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.PostItem

internal class OpenPostDetailAction(
    private val post: PostItem,
    private val selectedPostId: MutableState<String?>,
    private val screen: MutableState<SquareScreen>
) : () -> Unit {
    /**
     * Sets selectedPostId and the screen in one call, so the detail screen appears with this post
     * already selected.
     */
    override fun invoke() { selectedPostId.value = post.post_id; screen.value = SquareScreen.POST_DETAIL }
}
