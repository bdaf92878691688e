/*
 * An action that only hides the chat menu by clearing its flag.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

private class HideMenuAction(
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}
