/*
 * Opens the profile view by setting the shared showProfile flag to true and leaves all other flags
 * unchanged.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/**
 * @file: 打开主页回调
 * @path: com/syrilia/chat/OpenProfileAction.kt
 */
internal class OpenProfileAction(
    private val showProfile: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showProfile.value = true
    }
}
