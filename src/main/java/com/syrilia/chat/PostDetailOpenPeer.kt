/*
 * Adapts ChatNavState.openPeer into a (String) -> Unit callback that forwards the user id
 * unchanged.
 */
package com.syrilia.chat

object PostDetailOpenPeer : (String) -> Unit {
    override fun invoke(userId: String) {
        ChatNavState.openPeer(userId)
    }
}
