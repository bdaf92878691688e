/*
 * Closes the more menu by writing false to the shared flag that controls its visibility.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/**
 * @file: 收起更多菜单回调
 * @path: com/syrilia/chat/DismissMoreMenuAction.kt
 */
internal class DismissMoreMenuAction(
    private val showMoreMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoreMenu.value = false
    }
}
