/*
 * Uses a conversation's peerId as its key, so two conversations with the same peerId give equal
 * keys.
 */
package com.syrilia.chat

internal object PeerIdSelector : (ConvUi) -> Any {
    override fun invoke(item: ConvUi): Any = item.peerId
}
