/*
 * Compose UI for voice input: a hold-to-talk button that turns a press into start, finish and
 * cancel callbacks, and a dialog showing the elapsed seconds while recording. The button keeps
 * only its own pressed flag; the caller owns the recorder and supplies the duration the dialog
 * shows.
 */
package com.syrilia.chat.voice

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** Hold to record: lifting the finger finishes, sliding off the button cancels. */
@Composable
fun VoiceRecordButton(
    onStartRecording: () -> Unit,
    onFinishRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Local to this composition, and driven only by the gesture below; it picks both the colour
    // and the label.
    var pressed by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier.height(48.dp).pointerInput(enabled) {
            // onStartRecording runs on touch down. tryAwaitRelease suspends until the finger lifts
            // (true, so finish) or the press is cancelled, as when the pointer leaves the bounds
            // (false, so cancel). pressed is reset after either outcome.
            if (enabled) detectTapGestures(onPress = {
                pressed = true
                onStartRecording()
                if (tryAwaitRelease()) onFinishRecording() else onCancelRecording()
                pressed = false
            })
        },
        shape = RoundedCornerShape(8.dp),
        color = if (pressed) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Disabling only greys the label; the text itself still follows pressed.
            Text(if (pressed) "松开 发送" else "按住 说话", color = if (enabled) Color.Unspecified else Color.Gray)
        }
    }
}

/** Shown while recording: the seconds so far. */
@Composable
fun RecordingDialog(recordingDuration: Int, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = Color.Black.copy(alpha = 0.7f)) {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Mic, null, Modifier.size(48.dp), tint = Color.White)
                // The seconds are followed by a double-quote mark, so one second shows as 1".
                Text("$recordingDuration\"", color = Color.White)
                Text("松开发送，移出按钮取消", color = Color.White)
            }
        }
    }
}
