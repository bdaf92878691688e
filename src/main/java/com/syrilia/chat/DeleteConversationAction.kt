/*
 * Stores the conversation and its peer id as the current selection, then sets the flag that opens
 * the delete dialog.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class DeleteConversationAction(
    private val c: ConvUi,
    private val selectedConv: MutableState<ConvUi?>,
    private val selectedPeerId: MutableState<String?>,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedConv.value = c
        selectedPeerId.value = c.peerId
        showDeleteDialog.value = true
    }
}
