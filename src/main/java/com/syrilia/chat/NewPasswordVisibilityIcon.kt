/*
 * Picks the eye icon from the new-password visibility flag, which is read as Compose state, so a
 * flag change redraws it.
 */
package com.syrilia.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class NewPasswordVisibilityIcon(
    private val showNew: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // A shown password gets the crossed-out eye and a hidden password gets the open eye; no
        // content description is set.
        Icon(
            imageVector = if (showNew.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null,
        )
    }
}
