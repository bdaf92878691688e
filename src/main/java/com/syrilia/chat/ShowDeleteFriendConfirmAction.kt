/*
 * Replaces the more menu with the unfriend confirmation by setting showMoreMenu to false and
 * showDeleteFriendConfirm to true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/**
 * @file: 展示删除好友确认回调
 * @path: com/syrilia/chat/ShowDeleteFriendConfirmAction.kt
 */
internal class ShowDeleteFriendConfirmAction(
    private val showMoreMenu: MutableState<Boolean>,
    private val showDeleteFriendConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoreMenu.value = false
        showDeleteFriendConfirm.value = true
    }
}
