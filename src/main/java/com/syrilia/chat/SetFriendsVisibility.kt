/*
 * Click handler that writes a fixed friends visibility label into shared state, then closes the
 * visibility dialog.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class SetFriendsVisibility(
    private val visibility: MutableState<String>,
    private val showVisibilityDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        visibility.value = "好友可见"
        // The dialog closes only after the choice is stored.
        showVisibilityDialog.value = false
    }
}
