/*
 * Closes the remark dialog by setting the shared visibility state to false each time it is
 * invoked.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class CloseRemarkDialogAction(
    private val showRemarkDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRemarkDialog.value = false
    }
}
