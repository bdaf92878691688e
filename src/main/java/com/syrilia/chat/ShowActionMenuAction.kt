/*
 * Records the conversation and its peer id as the current selection, then sets showActionMenu to
 * true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class ShowActionMenuAction(
    private val c: ConvUi,
    private val selectedConv: MutableState<ConvUi?>,
    private val selectedPeerId: MutableState<String?>,
    private val showActionMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedConv.value = c
        selectedPeerId.value = c.peerId
        showActionMenu.value = true
    }
}
