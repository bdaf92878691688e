/*
 * Closes the add menu, then sets the showStart flag to true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class OpenStartAction(
    private val showAddMenu: MutableState<Boolean>,
    private val showStart: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddMenu.value = false
        showStart.value = true
    }
}
