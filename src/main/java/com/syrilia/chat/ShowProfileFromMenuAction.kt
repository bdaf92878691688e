/*
 * Unlike OpenProfileAction, this action also closes the more menu before it sets showProfile to
 * true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/**
 * @file: 从菜单进入主页回调
 * @path: com/syrilia/chat/ShowProfileFromMenuAction.kt
 */
internal class ShowProfileFromMenuAction(
    private val showMoreMenu: MutableState<Boolean>,
    private val showProfile: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoreMenu.value = false
        showProfile.value = true
    }
}
