/*
 * Flips the shared old-password visibility flag each time it is invoked.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class ToggleOldPasswordVisibility(
    private val showOld: MutableState<Boolean>,
) {
    operator fun invoke() {
        showOld.value = !showOld.value
    }
}
