/*
 * Passes the current old and new password values to the submit callback when invoked.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class ChangePasswordSubmitAction(
    private val onSubmit: (String, String) -> Unit,
    private val oldPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
) {
    operator fun invoke() {
        onSubmit(oldPassword.value, newPassword.value)
    }
}
