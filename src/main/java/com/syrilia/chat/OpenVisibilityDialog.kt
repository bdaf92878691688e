/*
 * Click handler that opens the visibility dialog by setting its shared flag state to true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class OpenVisibilityDialog(
    private val showVisibilityDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showVisibilityDialog.value = true
    }
}
