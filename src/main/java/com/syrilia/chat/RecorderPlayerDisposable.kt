/*
 * Serves as a Compose DisposableEffect result that, on disposal, cancels the voice recorder's
 * recording and then releases the voice player.
 */
package com.syrilia.chat

import androidx.compose.runtime.DisposableEffectResult
import com.syrilia.chat.voice.VoicePlayer
import com.syrilia.chat.voice.VoiceRecorder

class RecorderPlayerDisposable(private val voiceRecorder: VoiceRecorder, private val voicePlayer: VoicePlayer): DisposableEffectResult {
  override fun dispose() {
    voiceRecorder.cancelRecording()
    voicePlayer.release()
  }
}
