/*
 * Copies each edited old-password text into the shared state holder.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class OldPasswordChangeHandler(
    private val oldPassword: MutableState<String>,
) {
    operator fun invoke(it: String) {
        oldPassword.value = it
    }
}
