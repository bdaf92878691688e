/*
 * Flips the shared new-password visibility flag each time it is invoked.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class ToggleNewPasswordVisibility(
    private val showNew: MutableState<Boolean>,
) {
    operator fun invoke() {
        showNew.value = !showNew.value
    }
}
