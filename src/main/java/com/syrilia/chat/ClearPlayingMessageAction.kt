/*
 * Resets the shared playing-message id to null, so no voice message is marked as playing.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/**
 * @file: 清除播放中的语音消息 ID
 * @path: com/syrilia/chat/ClearPlayingMessageAction.kt
 */
internal class ClearPlayingMessageAction(
    private val playingMessageId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        playingMessageId.value = null
    }
}
