/*
 * User-tap callback that records the tapped uid, then raises the flag that opens the user detail
 * popup.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/** 用户点击回调：记录所选用户并打开用户详情弹窗。 */
internal class PostDetailUserOpen(
    private val selectedUserIdState: MutableState<String?>,
    private val showUserDetailState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(uid: String) {
        selectedUserIdState.value = uid
        showUserDetailState.value = true
    }
}
