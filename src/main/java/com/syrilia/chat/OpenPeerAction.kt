/*
 * Function object that passes a user id to ChatNavState.openPeer.
 */
package com.syrilia.chat

private object OpenPeerAction : (String) -> Unit {
    override fun invoke(userId: String) {
        ChatNavState.openPeer(userId)
    }
}
