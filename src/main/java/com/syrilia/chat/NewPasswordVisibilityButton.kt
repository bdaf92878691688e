/*
 * Icon button that flips the shared new-password visibility flag; its icon follows that flag.
 */
package com.syrilia.chat

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class NewPasswordVisibilityButton(
    private val showNew: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Unkeyed remember keeps the first click lambda, bound to the state object captured at
        // first composition.
        IconButton(onClick = remember { { ToggleNewPasswordVisibility(showNew)() } }) {
            NewPasswordVisibilityIcon(showNew)()
        }
    }
}
