/*
 * Bundles a message with quote and dismiss callbacks into a () -> Unit that quotes, then
 * dismisses.
 */
package com.syrilia.chat.groupchat

import com.tencent.imsdk.v2.V2TIMMessage

internal class MessageActionQuoteAction(
  private val onQuote: (V2TIMMessage) -> Unit,
  private val message: V2TIMMessage,
  private val onDismiss: () -> Unit,
) : Function0<Unit> {
  override fun invoke() {
    onQuote(message)
    onDismiss()
  }
}
