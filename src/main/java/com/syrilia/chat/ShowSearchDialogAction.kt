/*
 * Opens the search dialog by setting its shared state flag to true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class ShowSearchDialogAction(private val showSearchDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSearchDialog.value = true
    }
}
