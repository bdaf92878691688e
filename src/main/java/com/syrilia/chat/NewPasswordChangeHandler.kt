/*
 * Copies each edited new-password text into the shared state holder.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class NewPasswordChangeHandler(
    private val newPassword: MutableState<String>,
) {
    operator fun invoke(it: String) {
        newPassword.value = it
    }
}
