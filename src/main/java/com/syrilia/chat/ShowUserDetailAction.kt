/*
 * Click action that stores the post author's uid as the selected user. It then sets the flag that
 * shows the user detail.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.PostItem

private class ShowUserDetailAction(
    private val post: PostItem,
    private val selectedUserId: MutableState<String?>,
    private val showUserDetail: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { selectedUserId.value = post.author_uid; showUserDetail.value = true }
}
