package com.syrilia.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.RemarkManager
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import com.syrilia.chat.utils.rememberImagePicker
import com.syrilia.chat.voice.RecordingDialog
import com.syrilia.chat.voice.VoiceMessageBubble
import com.syrilia.chat.voice.VoicePlayer
import com.syrilia.chat.voice.VoiceRecordButton
import com.syrilia.chat.voice.VoiceRecorder
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.launch

/** Oldest first; messages of the same second keep their order through seq. */
internal val MessageOrder = compareBy<V2TIMMessage>({ it.timestamp }, { it.seq })

/** One-to-one chat with [peerId]: history, live messages, text/image/voice input and the ⋮ menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatDetail(
    api: ApiService,
    im: IMClient,
    peerId: String,
    me: MeResp,
    userCache: MutableMap<String, UserItem>,
    onBack: () -> Unit,
    remarkManager: RemarkManager
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    val msgs = remember { mutableStateOf<List<V2TIMMessage>>(emptyList()) }
    val err = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    val loadingMore = remember { mutableStateOf(false) }
    val hasMoreHistory = remember { mutableStateOf(true) }
    val pendingDelete = remember { mutableStateOf<V2TIMMessage?>(null) }
    val showMoreMenu = remember { mutableStateOf(false) }
    val showProfile = remember { mutableStateOf(false) }
    val isFriend = remember { mutableStateOf(false) }
    val showDeleteFriendConfirm = remember { mutableStateOf(false) }
    val showClearChatConfirm = remember { mutableStateOf(false) }
    val viewingImageUrl = remember { mutableStateOf<String?>(null) }
    val showImageViewer = remember { mutableStateOf(false) }
    val sendingImage = remember { mutableStateOf(false) }
    val uploadProgress = remember { mutableStateOf(0) }
    val showPlusMenu = remember { mutableStateOf(false) }
    val showVoiceInput = remember { mutableStateOf(false) }
    val hasRecordPermission = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val recordPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasRecordPermission.value = it
    }
    val voiceRecorder = remember { VoiceRecorder(ctx) }
    val voicePlayer = remember { VoicePlayer(ctx) }
    val isRecording = remember { mutableStateOf(false) }
    val recordingDuration = remember { mutableStateOf(0) }
    val playingMessageId = remember { mutableStateOf<String?>(null) }
    val currentRemark = remember { mutableStateOf(remarkManager.getRemark(peerId)) }
    val remarkText = remember { mutableStateOf("") }
    val showRemarkDialog = remember { mutableStateOf(false) }
    val peerName = remember { mutableStateOf(im.getCachedProfile(peerId)?.nickName ?: userCache[peerId]?.username) }

    val imagePicker = rememberImagePicker(onImageSelected = { path ->
        sendingImage.value = true
        scope.launch { sendImageMessage(im, peerId, path, ctx, uploadProgress, msgs, sendingImage) }
    })

    LaunchedEffect(peerId) {
        try {
            val list = im.getC2CHistory(peerId, 50, null)
            msgs.value = list.sortedWith(MessageOrder)
            hasMoreHistory.value = list.size >= 50
            im.markC2CRead(peerId)
            isFriend.value = peerId in im.getFriendListImIds()
            val nick = (im.getCachedProfile(peerId) ?: im.batchFetchProfiles(listOf(peerId))[peerId])?.nickName
            peerName.value = nick?.takeIf { it.isNotBlank() } ?: ensureBackendUser(api, peerId, userCache)?.username
        } catch (e: Exception) {
            err.value = e.message
        }
    }
    LaunchedEffect(peerId) { im.incoming.collect(ChatDetailMessageCollector(peerId, im, msgs)) }
    LaunchedEffect(listState) {
        snapshotFlow(LastVisibleIndexProvider(listState)).collect(ChatDetailHistoryCollector(im, peerId, msgs, loadingMore, hasMoreHistory))
    }
    // A new newest message (sent or received) brings the list back to the bottom.
    LaunchedEffect(msgs.value.lastOrNull()?.msgID) { if (msgs.value.isNotEmpty()) listState.animateScrollToItem(0) }
    LaunchedEffect(isRecording.value) { trackRecordingDuration(voiceRecorder, isRecording, recordingDuration) }
    DisposableEffect(Unit) { VoiceDisposable(voiceRecorder, voicePlayer) }

    val title = currentRemark.value ?: peerName.value?.takeIf { it.isNotBlank() } ?: peerId

    Column(Modifier.fillMaxSize()) {
        if (sendingImage.value) {
            LinearProgressIndicator(progress = { uploadProgress.value / 100f }, modifier = Modifier.fillMaxWidth())
        }
        TopAppBar(
            title = {
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.clickable(onClick = ShowProfileAction(showProfile)))
            },
            navigationIcon = { IconButton(onClick = onBack) { Text("<") } },
            actions = {
                IconButton(onClick = {
                    remarkText.value = currentRemark.value ?: ""
                    OpenRemarkDialogAction(showRemarkDialog)()
                }) { Icon(Icons.Default.Edit, "备注") }
                IconButton(onClick = ShowMoreMenuAction(showMoreMenu)) { Icon(Icons.Default.MoreVert, "更多") }
                DropdownMenu(expanded = showMoreMenu.value, onDismissRequest = DismissMoreMenuAction(showMoreMenu)) {
                    MoreMenuContent(showMoreMenu, showProfile, isFriend, showDeleteFriendConfirm, showClearChatConfirm, ctx)
                }
            }
        )
        err.value?.let { Text(it, Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error) }
        if (loadingMore.value) LinearProgressIndicator(Modifier.fillMaxWidth())

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)
                .pointerInput(Unit) { detectTapGestures(onTap = ClearFocusOnTap(focusManager)) },
            reverseLayout = true // index 0 = newest, at the bottom
        ) {
            items(msgs.value.reversed(), key = { it.msgID ?: it.hashCode() }) { m ->
                val isImage = m.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE
                val sound = m.soundElem
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = if (m.isSelf) Arrangement.End else Arrangement.Start) {
                    if (m.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_SOUND && sound != null) {
                        VoiceMessageBubble(sound.duration, playingMessageId.value == m.msgID, m.isSelf,
                            onClick = PlaySoundToggle(m, voicePlayer, scope, playingMessageId, sound, ctx),
                            onLongPress = MarkDeleteMessageAction(m, pendingDelete))
                    } else {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (m.isSelf) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                            modifier = Modifier.widthIn(max = 280.dp)
                                .pointerInput(m) { TapGestureBlock(m, pendingDelete, isImage, ctx, viewingImageUrl, showImageViewer)(this) }
                        ) {
                            ChatDetailMessageContent(isImage, m, m.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT,
                                m.textElem?.text ?: "[暂不支持的消息]")
                        }
                    }
                }
            }
        }

        if (showPlusMenu.value) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                TextButton(onClick = { showPlusMenu.value = false; imagePicker.pickFromCamera() }) { Text("拍照") }
                TextButton(onClick = { showPlusMenu.value = false; imagePicker.pickFromGallery() }) { Text("相册") }
                TextButton(onClick = VoiceCallNotReadyAction(ctx)) { Text("语音通话") }
                TextButton(onClick = VideoCallNotReadyAction(ctx)) { Text("视频通话") }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = {
                if (!showVoiceInput.value && !hasRecordPermission.value) recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                showVoiceInput.value = !showVoiceInput.value
            }) {
                Icon(if (showVoiceInput.value) Icons.Default.Keyboard else Icons.Default.Mic,
                    if (showVoiceInput.value) "切换到键盘" else "切换到语音")
            }
            if (showVoiceInput.value) {
                VoiceRecordButton(
                    onStartRecording = { voiceRecorder.startRecording(); isRecording.value = true },
                    onFinishRecording = {
                        isRecording.value = false
                        voiceRecorder.stopRecording()?.let { (file, duration) ->
                            scope.launch { sendVoiceMessage(im, peerId, file, duration, listState, msgs, err) }
                        }
                    },
                    onCancelRecording = { isRecording.value = false; voiceRecorder.cancelRecording() },
                    modifier = Modifier.weight(1f),
                    enabled = hasRecordPermission.value
                )
            } else {
                OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f),
                    placeholder = { Text("输入消息...") }, maxLines = 4)
                if (input.value.isNotBlank()) {
                    IconButton(onClick = {
                        scope.launch { sendTextMessage(im, peerId, input.value.trim(), listState, err, input, msgs) }
                    }) { Icon(Icons.Default.Send, "发送") }
                } else {
                    IconButton(onClick = { showPlusMenu.value = !showPlusMenu.value }) { Icon(Icons.Default.Add, "更多功能") }
                }
            }
        }
    }

    if (isRecording.value) {
        RecordingDialog(recordingDuration.value) { isRecording.value = false; voiceRecorder.cancelRecording() }
    }
    val viewing = viewingImageUrl.value
    if (showImageViewer.value && viewing != null) {
        ImageViewerDialog(viewing) { showImageViewer.value = false }
    }
    if (showProfile.value) {
        UserDetailDialog(api, im, peerId, userCache, onDismiss = { showProfile.value = false },
            remarkManager = remarkManager, onStartChat = { showProfile.value = false })
    }
    pendingDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = ClearPendingDeleteAction(pendingDelete),
            title = { Text("删除消息") },
            text = { Text("确定删除这条消息吗？") },
            confirmButton = { TextButton(onClick = DeleteMessageAction(scope, im, target, err, msgs, pendingDelete)) { Text("删除") } },
            dismissButton = { TextButton(onClick = ClearPendingDeleteAction(pendingDelete)) { Text("取消") } }
        )
    }
    if (showClearChatConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissClearChatAction(showClearChatConfirm),
            title = { Text("清空聊天记录") },
            text = { Text("确定清空与对方的聊天记录吗？") },
            confirmButton = { TextButton(onClick = ClearChatConfirmAction(scope, showClearChatConfirm, peerId, im, ctx, onBack)) { Text("清空") } },
            dismissButton = { TextButton(onClick = DismissClearChatAction(showClearChatConfirm)) { Text("取消") } }
        )
    }
    if (showDeleteFriendConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteFriendConfirm.value = false },
            title = { Text("解除好友") },
            text = { Text("确定解除与 $title 的好友关系吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteFriendConfirm.value = false
                    scope.launch {
                        val r = im.deleteFriend(peerId)
                        if (r.first) isFriend.value = false else err.value = r.second ?: "解除好友失败"
                    }
                }) { Text("解除") }
            },
            dismissButton = { TextButton(onClick = { showDeleteFriendConfirm.value = false }) { Text("取消") } }
        )
    }
    if (showRemarkDialog.value) {
        AlertDialog(
            onDismissRequest = CloseRemarkDialogAction(showRemarkDialog),
            title = { Text("设置备注") },
            text = { OutlinedTextField(remarkText.value, RemarkTextChangeAction(remarkText), label = { Text("备注") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = SaveRemarkAction(scope, remarkManager, peerId, remarkText, currentRemark, showRemarkDialog, err)) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = CloseRemarkDialogAction(showRemarkDialog)) { Text("取消") } }
        )
    }
}
