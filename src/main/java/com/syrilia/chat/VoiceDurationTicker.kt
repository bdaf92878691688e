/*
 * While recording, copies the recorder's duration into shared state about ten times a second; the
 * loop ends once the recording flag is seen cleared.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.voice.VoiceRecorder

import kotlinx.coroutines.delay

private suspend fun tickVoiceDuration(
    voiceRecorder: VoiceRecorder,
    isRecording: MutableState<Boolean>,
    recordingDuration: MutableState<Int>
) {
    while (isRecording.value) {
        recordingDuration.value = voiceRecorder.getCurrentDuration()
        delay(100)
    }
}
