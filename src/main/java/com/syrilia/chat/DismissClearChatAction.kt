/*
 * Closes the clear-chat confirmation without deleting anything, by clearing its shared flag.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class DismissClearChatAction(
    private val showClearChatConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearChatConfirm.value = false
    }
}
