/*
 * Closes the chat menu, then runs the callback that shows the group's members.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class ShowMembersAction(
    private val onShowMembers: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        onShowMembers.invoke()
    }
}
