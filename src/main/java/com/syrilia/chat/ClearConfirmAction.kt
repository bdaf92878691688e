/*
 * Dismisses the confirmation dialog by setting the shared pending user to null.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.UserItem

class ClearConfirmAction(
    private val showConfirmState: MutableState<UserItem?>,
) : () -> Unit {
    override fun invoke() {
        showConfirmState.value = null
    }
}
