/*
 * Clears the playing message id, so no message is marked as playing.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class StopPlayingAction(
    private val playingMessageId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        playingMessageId.value = null
    }
}
