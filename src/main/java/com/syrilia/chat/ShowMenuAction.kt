/*
 * An action that only sets the flag that shows the chat menu.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

private class ShowMenuAction(
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = true
    }
}
