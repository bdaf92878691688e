/*
 * Closes the delete dialog without touching the selected conversation or peer id.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class HideDeleteDialog(
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
    }
}
