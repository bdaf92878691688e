/*
 * Closes the dropdown menu and raises the quit-confirmation flag, both in state holders the caller
 * owns.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class ShowQuitConfirmAction(
    private val showMenu: MutableState<Boolean>,
    private val showQuitConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        showQuitConfirm.value = true
    }
}
