/*
 * Closes the add menu, then sets the flag that shows the create-group view.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class OpenCreateGroupAction(
    private val showAddMenu: MutableState<Boolean>,
    private val showCreateGroup: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddMenu.value = false
        showCreateGroup.value = true
    }
}
