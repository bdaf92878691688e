/*
 * Bundles a message with revoke and dismiss callbacks into a () -> Unit that revokes, then
 * dismisses.
 */
package com.syrilia.chat.groupchat

import com.tencent.imsdk.v2.V2TIMMessage

internal class MessageActionRevokeAction(
  private val onRevoke: (V2TIMMessage) -> Unit,
  private val message: V2TIMMessage,
  private val onDismiss: () -> Unit,
) : Function0<Unit> {
  override fun invoke() {
    onRevoke(message)
    onDismiss()
  }
}
