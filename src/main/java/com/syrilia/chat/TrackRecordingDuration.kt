package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.voice.VoiceRecorder
import kotlinx.coroutines.delay

/**
 * Ends once isRecording is false at a check, so the last value may trail by 100 ms.
 */
internal suspend fun trackRecordingDuration(voiceRecorder: VoiceRecorder, isRecording: MutableState<Boolean>, recordingDuration: MutableState<Int>) {
    // Poll the recorder's duration every 100 ms while recording is active.
    while (isRecording.value) {
        recordingDuration.value = voiceRecorder.getCurrentDuration()
        delay(100)
    }
}
