/*
 * Cleanup for a Compose disposable effect: when the effect leaves, it cancels recording on the
 * recorder and then releases the voice player.
 */
package com.syrilia.chat

import androidx.compose.runtime.DisposableEffectResult

import com.syrilia.chat.voice.VoicePlayer
import com.syrilia.chat.voice.VoiceRecorder

class VoiceDisposable(
    private val voiceRecorder: VoiceRecorder,
    private val voicePlayer: VoicePlayer
) : DisposableEffectResult {
    override fun dispose() {
        voiceRecorder.cancelRecording()
        voicePlayer.release()
    }
}
