/*
 * Replaces the more menu with the clear-chat confirmation by hiding the menu and setting the
 * confirm flag to true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/**
 * @file: 展示清空聊天确认回调
 * @path: com/syrilia/chat/ShowClearChatConfirmAction.kt
 */
internal class ShowClearChatConfirmAction(
    private val showMoreMenu: MutableState<Boolean>,
    private val showClearChatConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoreMenu.value = false
        showClearChatConfirm.value = true
    }
}
