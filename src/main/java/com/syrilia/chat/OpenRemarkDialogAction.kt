/*
 * Opens the remark dialog by setting the shared visibility state to true each time it is invoked.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class OpenRemarkDialogAction(
    private val showRemarkDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRemarkDialog.value = true
    }
}
