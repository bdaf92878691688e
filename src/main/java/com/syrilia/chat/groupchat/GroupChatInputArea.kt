/*
 * Renders the bottom input area of a group chat: an animated "+" panel sits above a row that
 * switches between a multi-line text field and a hold-to-record voice button, and a recording
 * dialog appears while recording is active. All state is hoisted, so the caller owns the text
 * value, the voice/keyboard mode, panel visibility and the recording flag, and this code only
 * reads them and reports changes through callbacks. The voiceRecorder is driven directly here, and
 * every path that ends a recording also clears the flag with onRecordingChange(false). Being muted
 * disables the mode toggle, the text field, the voice button and the "+" button.
 */
package com.syrilia.chat.groupchat

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrilia.chat.utils.ImagePickerState
import com.syrilia.chat.voice.RecordingDialog
import com.syrilia.chat.voice.VoiceRecordButton
import com.syrilia.chat.voice.VoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nothing here holds its own state, so the UI changes only when the caller passes back the updated
 * values. scope is used only to launch the image picker calls from the panel's click handlers.
 */
@Composable
fun GroupChatInputArea(
    textFieldValue: TextFieldValue,
    onTextFieldValueChange: (TextFieldValue) -> Unit,
    isMuted: Boolean,
    showVoiceInput: Boolean,
    onToggleVoiceInput: () -> Unit,
    hasRecordPermission: Boolean,
    voiceRecorder: VoiceRecorder,
    isRecording: Boolean,
    onRecordingChange: (Boolean) -> Unit,
    recordingDuration: Int,
    onSendVoice: (String, Int) -> Unit,
    onSendTextMessage: () -> Unit,
    showPlusMenu: Boolean,
    onTogglePlusMenu: () -> Unit,
    imagePickerState: ImagePickerState?,
    scope: CoroutineScope,
    modifier: Modifier = Modifier
) {
    // Read once during composition so that click handlers and coroutine catch blocks can show
    // toasts without touching a composition local outside composition.
    val context = LocalContext.current

    Column(modifier = modifier) {
        // 加号扩展面板
        AnimatedVisibility(
            visible = showPlusMenu,
            enter = expandVertically(),
            exit = shrinkVertically()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Closes the panel first, then runs the camera picker in scope. If
                    // imagePickerState or its callback is null, the safe calls make this a no-op.
                    // Any exception is shown as a toast instead of escaping the coroutine.
                    GroupPlusMenuItem("📷", "拍照") {
                        onTogglePlusMenu()
                        scope.launch {
                            try {
                                imagePickerState?.pickFromCamera?.invoke()
                            } catch (e: Exception) {
                                Toast.makeText(context, "拍照失败: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // Follows the same pattern as the camera entry, but calls the gallery picker.
                    GroupPlusMenuItem("🖼️", "相册") {
                        onTogglePlusMenu()
                        scope.launch {
                            try {
                                imagePickerState?.pickFromGallery?.invoke()
                            } catch (e: Exception) {
                                Toast.makeText(context, "打开相册失败: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    GroupPlusMenuItem("📞", "语音通话") {
                        Toast.makeText(context, "语音通话功能开发中...", Toast.LENGTH_SHORT).show()
                    }
                    GroupPlusMenuItem("🎥", "视频通话") {
                        Toast.makeText(context, "视频通话功能开发中...", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // 输入栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled while muted, so a muted user cannot switch modes. The icon shows the mode
            // the user will switch to, which is the keyboard icon while voice input is showing.
            IconButton(
                onClick = onToggleVoiceInput,
                enabled = !isMuted
            ) {
                Icon(
                    imageVector = if (showVoiceInput) Icons.Default.Keyboard else Icons.Default.Mic,
                    contentDescription = if (showVoiceInput) "切换到键盘" else "切换到语音"
                )
            }

            if (showVoiceInput) {
                // Recording starts only when permission is granted. Otherwise the press does
                // nothing, and the flag stays false. The recorder starts before the flag is
                // raised, so the dialog opens only once recording has begun.
                VoiceRecordButton(
                    onStartRecording = {
                        if (hasRecordPermission) {
                            voiceRecorder.startRecording()
                            onRecordingChange(true)
                        }
                    },
                    onFinishRecording = {
                        onRecordingChange(false)
                        val result = voiceRecorder.stopRecording()
                        if (result != null) {
                            // A null result from stopRecording sends nothing. Otherwise the pair
                            // is destructured, and the file's absolute path and its duration are
                            // passed to onSendVoice.
                            val (file, duration) = result
                            onSendVoice(file.absolutePath, duration)
                        }
                    },
                    onCancelRecording = {
                        onRecordingChange(false)
                        voiceRecorder.cancelRecording()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = hasRecordPermission && !isMuted
                )
            } else {
                OutlinedTextField(
                    value = textFieldValue,
                    onValueChange = onTextFieldValueChange,
                    modifier = Modifier.weight(1f),
                    enabled = !isMuted,
                    placeholder = {
                        Text(if (isMuted) "您已被禁言" else "输入群消息...")
                    },
                    singleLine = false,
                    maxLines = 4
                )
                Spacer(Modifier.width(8.dp))
                // The trailing slot holds either the send button or the "+" button, never both.
                // Send appears only when the user is not muted and the text has non-whitespace
                // content. For example, "  " trims to empty, so "+" is shown instead.
                if (!isMuted && textFieldValue.text.trim().isNotEmpty()) {
                    IconButton(onClick = onSendTextMessage) {
                        Icon(Icons.Default.Send, contentDescription = "发送", tint = Color.Unspecified)
                    }
                } else {
                    // Disabled while muted, so the panel cannot be opened, although a panel that
                    // is already open is not closed by this.
                    IconButton(
                        onClick = onTogglePlusMenu,
                        enabled = !isMuted
                    ) {
                        Icon(Icons.Default.Add, contentDescription = "更多功能", tint = Color.Unspecified)
                    }
                }
            }
        }
    }

    // 录音中的录音面板
    if (isRecording) {
        // Composed outside the Column, so it does not take space in the input layout. Dismissing
        // it cancels the recording instead of sending it, just as onCancelRecording does.
        RecordingDialog(
            recordingDuration = recordingDuration,
            onDismiss = {
                onRecordingChange(false)
                voiceRecorder.cancelRecording()
            }
        )
    }
}

/** One entry of the "+" panel: an emoji over its label. */
@Composable
fun GroupPlusMenuItem(icon: String, label: String, onClick: () -> Unit) {
    // clickable is applied before padding, so the 8dp padding is part of the touch target.
    Column(Modifier.clickable(onClick = onClick).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(icon, fontSize = 28.sp)
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}
