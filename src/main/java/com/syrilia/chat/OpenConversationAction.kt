/*
 * Opens the conversation by its peerId. It uses the group callback when isGroup is true and the
 * one-to-one callback otherwise.
 */
package com.syrilia.chat

internal class OpenConversationAction(
    private val c: ConvUi,
    private val onOpenGroup: (String) -> Unit,
    private val onOpenC2C: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (c.isGroup) onOpenGroup(c.peerId) else onOpenC2C(c.peerId)
    }
}
