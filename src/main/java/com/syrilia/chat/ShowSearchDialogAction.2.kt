package com.syrilia.chat

import androidx.compose.runtime.MutableState

private class ShowSearchDialogAction(
    private val showSearchDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only opens the dialog; closing it is handled elsewhere.
        showSearchDialog.value = true
    }
}
