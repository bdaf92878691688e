/*
 * Closes the chat menu and turns on the flag that shows group management.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class ShowManageAction(
    private val showMenu: MutableState<Boolean>,
    private val showManage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        showManage.value = true
    }
}
