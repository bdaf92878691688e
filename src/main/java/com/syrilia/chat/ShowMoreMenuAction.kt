/*
 * Opens the more menu by setting its shared state flag to true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class ShowMoreMenuAction(private val showMoreMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMoreMenu.value = true
    }
}
