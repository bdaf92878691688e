/*
 * Bundles a message with copy and dismiss callbacks into a () -> Unit that copies, then dismisses.
 */
package com.syrilia.chat.groupchat

import com.tencent.imsdk.v2.V2TIMMessage

internal class MessageActionCopyAction(
  private val onCopy: (V2TIMMessage) -> Unit,
  private val message: V2TIMMessage,
  private val onDismiss: () -> Unit,
) : Function0<Unit> {
  override fun invoke() {
    onCopy(message)
    onDismiss()
  }
}
