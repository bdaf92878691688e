package com.syrilia.chat

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.core.content.ContextCompat
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.RemarkManager
import com.syrilia.chat.data.TokenStore
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.groupchat.AtMemberSelectionDialog
import com.syrilia.chat.groupchat.BotCommandSelectionDialog
import com.syrilia.chat.groupchat.GroupChatInputArea
import com.syrilia.chat.groupchat.MessageActionDialog
import com.syrilia.chat.im.IMClient
import com.syrilia.chat.utils.rememberImagePicker
import com.syrilia.chat.voice.VoicePlayer
import com.syrilia.chat.voice.VoiceRecorder
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatDetail(
    api: ApiService,
    im: IMClient,
    groupId: String,
    me: MeResp?,
    userCache: Map<String, UserItem>,
    remarkManager: RemarkManager,
    tokenStore: TokenStore,
    onBack: () -> Unit,
    onShowMembers: () -> Unit = {},
    onShowBotManagement: (String, String) -> Unit = { _, _ -> },
    onShowQueueManagement: (String) -> Unit = {}
) {
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // 保存成员角色映射（memberId -> role）
    val memberRoleMap = remember { mutableStateMapOf<String, Int>() }
    val ctx = LocalContext.current
    val token by tokenStore.tokenFlow().collectAsState(initial = null)

    var msgs by remember { mutableStateOf<List<V2TIMMessage>>(emptyList()) }
    // Invariant: reversedMsgs always equals msgs.reversed(), with msgs kept in ascending timestamp
    // order. Every place that changes msgs must also update reversedMsgs, because the LazyColumn
    // renders only reversedMsgs and the search jump uses its indices.
    var reversedMsgs by remember { mutableStateOf<List<V2TIMMessage>>(emptyList()) } // 预计算的反转列表
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var loadingMore by remember { mutableStateOf(false) }
    var hasMoreHistory by remember { mutableStateOf(true) }
    
    var textFieldValue by remember { mutableStateOf(TextFieldValue("")) }
    /** 已插入的 @ 用户：userID -> "@displayName" 格式 */
    var atTokenMap by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // 发送时使用的 atUserList
    val atUserIds = remember(atTokenMap) { atTokenMap.keys.toList() }
    val atAllId = "__kImSDK_MesssageAtALL__"
    
    // 搜索相关状态
    var searchKeyword by remember { mutableStateOf("") }
    var searchResults by remember { mutableStateOf<List<V2TIMMessage>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    var selectedSearchResultIndex by remember { mutableStateOf(-1) }

    // 语音相关状态
    var hasRecordPermission by remember { mutableStateOf(false) }
    val recordPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasRecordPermission = it
    }
    val voiceRecorder = remember { VoiceRecorder(ctx) }
    val voicePlayer = remember { VoicePlayer(ctx) }
    var isRecording by remember { mutableStateOf(false) }
    var recordingDuration by remember { mutableStateOf(0) }
    var playingMessageId by remember { mutableStateOf<String?>(null) }
    var showVoiceInput by remember { mutableStateOf(false) }

    // Keyed on groupId so the indicator state resets when a different group is shown.
    var cloudLoading by remember(groupId) { mutableStateOf(false) }
    var groupInfo by remember { mutableStateOf<V2TIMGroupInfo?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    var showManage by remember { mutableStateOf(false) }
    var showQuitConfirm by remember { mutableStateOf(false) }
    
    var selectedMessage by remember { mutableStateOf<V2TIMMessage?>(null) }
    var showMessageMenu by remember { mutableStateOf(false) }
    
    var myRole by remember { mutableStateOf(0) } // 300、400 为管理员或群主
    /** 本人是否被禁言 */
    var isMuted by remember { mutableStateOf(false) }
    /** 禁言结束时间戳 */
    var muteUntil by remember { mutableStateOf(0L) }

    var actionUserId by remember { mutableStateOf<String?>(null) }
    var actionTitle by remember { mutableStateOf<String?>(null) }
    var actionAvatar by remember { mutableStateOf<String?>(null) }
    var actionErr by remember { mutableStateOf<String?>(null) }

    var showUserInfo by remember { mutableStateOf<String?>(null) }

    // 消息撤回：按 msgID 追踪哪些消息被撤回（替换为通知文本）
    var revokedMessages by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // 按 seq 追踪撤回的消息
    var revokedSeqs by remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    
    // @成员选择相关状态
    var showAtMemberDialog by remember { mutableStateOf(false) }
    var atQueryStartPosition by remember { mutableStateOf(-1) } // @ 符号的位置
    var botCommandQueryStartPosition by remember { mutableStateOf(-1) } // # 符号的位置
    
    // 机器人命令选择相关状态（# 命令）
    var showBotCommandDialog by remember { mutableStateOf(false) }
    var commandHintText by remember { mutableStateOf<String?>(null) } // 命令提示文本

    var showPlusMenu by remember { mutableStateOf(false) }
    var sendingImage by remember { mutableStateOf(false) }
    var imageUploadProgress by remember { mutableStateOf(0) }

    // 图片查看器状态
    var showImageViewer by remember { mutableStateOf(false) }
    var viewingImageUrl by remember { mutableStateOf<String?>(null) }

    // 搜索对话框状态
    var showSearchDialog by remember { mutableStateOf(false) }

    val listState = rememberLazyListState()

    // 图片选择器状态（用于拍照和相册选择）
    val imagePickerState = rememberImagePicker(
        onImagePicked = { imagePath ->
            android.util.Log.d("GroupChat", "Selected image: $imagePath")
            sendingImage = true
            imageUploadProgress = 0
            // 发送图片消息
            scope.launch {
                try {
                    android.util.Log.d("GroupChat", "Sending image to group $groupId")
                    val sentMsg = withContext(Dispatchers.IO) {
                        // progress is a percentage from 0 to 100. The progress bar divides it by
                        // 100f, so 50 becomes 0.5.
                        im.sendImage(groupId, imagePath) { progress ->
                            imageUploadProgress = progress
                            android.util.Log.d("GroupChat", "Upload progress: $progress%")
                        }
                    }
                    android.util.Log.d("GroupChat", "Image sent successfully: ${sentMsg.msgID}")
                    msgs = msgs + sentMsg
                    reversedMsgs = listOf(sentMsg) + reversedMsgs  // 发送的消息总是最新的，直接添加到开头
                    // The scroll runs in a child coroutine, so the toast and the finally block do
                    // not wait for it.
                    launch {
                        delay(100)
                        listState.animateScrollToItem(0)
                    }
                    Toast.makeText(ctx, "图片发送成功", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    android.util.Log.e("GroupChat", "Failed to send image", e)
                    Toast.makeText(ctx, "发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
                } finally {
                    sendingImage = false
                    imageUploadProgress = 0
                }
            }
        }
    )

    // 初始化语音权限
    LaunchedEffect(Unit) {
        // Checked once at first composition. Later grants arrive through the launcher callback.
        hasRecordPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    // 清理语音资源
    DisposableEffect(Unit) {
        // The recorder and player are released when this screen leaves the composition.
        onDispose {
            voiceRecorder.release()
            voicePlayer.release()
        }
    }

    // 发送消息（支持 @成员 - 仅群组有效）
    val sendMessage = {
        val text = textFieldValue.text.trim()
        if (text.isNotEmpty()) {
            scope.launch {
                try {
                    // 如果有 @成员选择的 token，使用 atUserList
                    val sentMsg = if (atUserIds.isNotEmpty()) {
                        // 发送 @消息（普通文本消息）
                        withContext(Dispatchers.IO) { im.sendGroupTextWithAt(groupId, text, atUserIds) }
                    } else {
                        withContext(Dispatchers.IO) { im.sendMessage(groupId, text) }
                    }
                    msgs = msgs + sentMsg
                    reversedMsgs = listOf(sentMsg) + reversedMsgs  // 发送的消息总是最新的，直接添加到开头
                    // Input and mentions are cleared only after a successful send, so a failed
                    // send keeps the text for another attempt.
                    textFieldValue = TextFieldValue("")
                    atTokenMap = emptyMap()
                    err = null
                    launch {
                        delay(100)
                        listState.animateScrollToItem(0)
                    }
                } catch (e: Exception) {
                    Log.e("CHAT_DEBUG", "sendMessage error: ${e::class.java.name}: ${e.message}", e)
                    // A null or blank exception message falls back to the generic failure text.
                    val msg = e.message?.ifBlank { "发送失败" } ?: "发送失败"
                    err = msg
                }
            }
        }
    }

    LaunchedEffect(groupId) {
        try {
            err = null
            loading = true
            cloudLoading = false

            // Local history is tried first. The cloud is queried only when the local list is empty
            // and this user and group pair has not been warmed yet. For user "u1" in group "g1"
            // the key is "conv_warmed_group_u1_g1".
            var list = im.getGroupHistoryLocalOnly(groupId, 50, null)
            if (list.isEmpty()) {
                val sp = ctx.getSharedPreferences("im_local_cache", 0)
                val key = "conv_warmed_group_${me?.im_user_id}_$groupId"
                val warmed = sp.getBoolean(key, false)
                if (!warmed) {
                    cloudLoading = true
                    val fetched = im.getGroupHistory(groupId, 50, null)
                    cloudLoading = false
                    if (fetched.isNotEmpty()) list = fetched
                    // The flag is written only after the cloud fetch returns, so a thrown fetch
                    // leaves it unset and the next entry tries again. An empty result still sets
                    // it, so a group with no history is fetched from the cloud once only.
                    sp.edit().putBoolean(key, true).apply()
                }
            }

            msgs = list.sortedBy { it.timestamp }
            reversedMsgs = msgs.reversed()
            // A full page means older messages may still exist. For example, 50 results gives true
            // and 37 results gives false, which stops paging.
            hasMoreHistory = list.size >= 50
            // 进入群组后立即标记已读，清除红点
            im.markGroupRead(groupId)
            // LazyColumn reverseLayout=true，位置0就是底部（最新消息）
            if (list.isNotEmpty()) {
                delay(100)
                listState.animateScrollToItem(0)
            }
        } catch (e: Exception) {
            err = e.message
        } finally {
            loading = false
        }

        // These launch in the composable's scope, not the effect's, so they start only after
        // history loading finishes. A change of groupId does not cancel them; leaving the
        // composition does.
        scope.launch {
            try {
                groupInfo = withContext(Dispatchers.IO) { im.getGroupsInfo(listOf(groupId)).firstOrNull() }
            } catch (_: Exception) {
                groupInfo = null
            }
        }
        scope.launch {
            try {
                // Only the first 88 members from offset 0 are read. If the current user is not
                // among them, myRole stays 0 and isMuted stays false.
                val list = withContext(Dispatchers.IO) { im.getGroupMemberList(groupId, 88, 0) }
                // Cleared before refilling so roles from an earlier load do not linger.
                memberRoleMap.clear()
                list.forEach { m ->
                    m.userID?.let { 
                        memberRoleMap[it] = m.role
                        // 找到自己的角色和禁言状态
                        if (it == me?.im_user_id) {
                            myRole = m.role
                            muteUntil = m.muteUntil
                            // muteUntil here is in seconds, compared with the current time in
                            // seconds. For example, muteUntil 1600 at now 1500 means muted.
                            isMuted = m.muteUntil > System.currentTimeMillis() / 1000
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    // 监听滚动位置，加载更多历史消息
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the index actually changes. It fires once when the index
        // becomes 0, not on every frame spent there. loadingMore prevents a second fetch from
        // overlapping a running one.
        snapshotFlow { listState.firstVisibleItemIndex }
            .collect { firstVisibleIndex ->
                // 当滚动到位置0且有更多历史时加载
                if (firstVisibleIndex == 0 && !loadingMore && hasMoreHistory) {
                    loadingMore = true

                    // 获取最旧的消息（msgs 是升序，first() 是最旧的；reversedMsgs.last() 也是 msgs.first()）
                    val oldestMsg = msgs.firstOrNull()

                    if (oldestMsg != null) {
                        try {
                            // moreList is prepended without re-sorting. It must come back
                            // ascending and older than msgs[0], or msgs loses its ascending order.
                            val moreList = withContext(Dispatchers.IO) { im.getGroupHistoryBefore(groupId, oldestMsg.timestamp, 50) }

                            if (moreList.isNotEmpty()) {
                                val newMsgs = (moreList + msgs)
                                msgs = newMsgs
                                reversedMsgs = newMsgs.reversed()  // 同步更新反转列表
                            } else {
                                // Only an empty page ends paging. A short but non-empty page
                                // leaves hasMoreHistory true.
                                hasMoreHistory = false
                            }
                        } catch (e: Exception) {
                            // 静默处理错误
                        } finally {
                            loadingMore = false
                        }
                    } else {
                        // With no messages there is no timestamp to page from, so the flag is
                        // reset without fetching.
                        loadingMore = false
                    }
                }
            }
    }

    LaunchedEffect(groupId) {
        im.incoming.collect { m ->
            if (m.groupID != groupId) return@collect
            // Dedupe is by msgID. A message whose msgID is null never counts as a duplicate and is
            // always appended.
            val isNew = msgs.none { it.msgID == m.msgID && m.msgID != null }
            if (!isNew) return@collect
            msgs = msgs + m
            reversedMsgs = listOf(m) + reversedMsgs  // 新消息添加到开头（显示在底部）
            // 收到他人消息时标记已读
            if (m.sender != me?.im_user_id) {
                // The user's own echoed messages do not trigger a read mark.
                im.markGroupRead(groupId)
            }
            // reverseLayout=true，位置0就是底部
            listState.animateScrollToItem(0)

            // 检查是否有禁言通知
            try {
                val customElem = m.customElem
                if (customElem != null) {
                    // The custom payload is parsed as UTF-8 JSON. Non-JSON data throws and is
                    // swallowed below, leaving mute state unchanged.
                    val data = String(customElem.data ?: ByteArray(0), Charsets.UTF_8)
                    val json = JSONObject(data)
                    if (json.optInt("t") == 2) {
                        // 禁言通知：timestamp + duration(-1=永久禁言, 0=取消禁言, >0=禁言N秒)
                        val duration = json.optLong("duration", 0L)
                        when {
                            duration < 0 -> {
                                // 永久禁言
                                isMuted = true
                                // 0 marks a permanent mute here, not a timestamp.
                                muteUntil = 0
                            }
                            duration == 0L -> {
                                // 取消禁言
                                isMuted = false
                                // -1 marks a lifted mute.
                                muteUntil = -1
                            }
                            else -> {
                                // 禁言N秒（从消息时间戳+duration 得到截止时间）
                                val startTime = json.optLong("timestamp", 0L)
                                // Without a positive start timestamp the notice is ignored. With
                                // timestamp 1000 and duration 600, muteUntil becomes 1600.
                                if (startTime > 0) {
                                    muteUntil = startTime + duration
                                    isMuted = true
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // 忽略JSON解析错误
            }
        }
    }

    // ──── 撤回通知监听 ────
    LaunchedEffect(groupId) {
        im.revokedInfo.collect { info ->
            val authorId = info.userID ?: return@collect
            // The name is resolved per event before any msgID is recorded. Each msgID in the event
            // gets the same text, replacing any earlier text.
            val authorName = resolveName(authorId, api, userCache, im)
            val text = "$authorName 撤回了一条消息"
            info.msgIDs.forEach { mid -> revokedMessages = revokedMessages + (mid to text) }
        }
    }
    LaunchedEffect(groupId) {
        im.revokedMsgId.collect { msgId ->
            // 只处理本群已加载的消息
            val target = msgs.firstOrNull { it.msgID == msgId } ?: return@collect
            if (target.groupID != groupId) return@collect
            // 已经记录过就跳过
            if (revokedMessages.containsKey(msgId)) return@collect
            revokedMessages = revokedMessages + (msgId to "有用户撤回了一条消息")
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (sendingImage) {
            // imageUploadProgress is 0 to 100 and is mapped to the 0 to 1 range here.
            LinearProgressIndicator(progress = imageUploadProgress / 100f, modifier = Modifier.fillMaxWidth())
        }

        TopAppBar(
            title = {
                val isPublicGroup = groupInfo?.groupType?.equals("Public", true) == true
                androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Text(
                        groupInfo?.groupName?.ifBlank { "群聊" } ?: "群聊",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (isPublicGroup) Color.Red else MaterialTheme.colorScheme.onSurface
                    )
                    if (isPublicGroup) {
                        Spacer(Modifier.width(6.dp))
                        Text("🤖")
                        Spacer(Modifier.width(6.dp))
                        Badge(
                            containerColor = androidx.compose.ui.graphics.Color(0xFFFFD700)
                        ) { Text("公开") }
                    }
                }
            },
            navigationIcon = {
                IconButton(onClick = onBack) { Text("<") }
            },
            actions = {
                IconButton(onClick = { showSearchDialog = true }) { Text("🔍") }
                IconButton(onClick = { showMenu = true }) { Text("⋮") }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    val isPublicGroup = groupInfo?.groupType?.equals("Public", true) == true
                    val isAdminOrOwner = myRole == 400 || myRole == 300
                    DropdownMenuItem(text = { Text("群成员") }, onClick = {
                        showMenu = false
                        onShowMembers()
                    })
                    if (isPublicGroup) {
                        DropdownMenuItem(text = { Text("机器人管理") }, onClick = {
                            showMenu = false
                            onShowBotManagement(groupId, token ?: "")
                        })
                        DropdownMenuItem(text = { Text("队列管理") }, onClick = {
                            showMenu = false
                            onShowQueueManagement(groupId)
                        })
                    }
                    if (isAdminOrOwner) {
                        DropdownMenuItem(text = { Text("管理") }, onClick = {
                            showMenu = false
                            showManage = true
                        })
                    }
                    DropdownMenuItem(text = { Text("清空") }, onClick = {
                        showMenu = false
                        showClearConfirm = true
                    })
                    DropdownMenuItem(text = { Text("退出") }, onClick = {
                        showMenu = false
                        showQuitConfirm = true
                    })
                }
            }
        )

        if (cloudLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        err?.let { e ->
            Text(text = "错误7：$e", modifier = Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
        }

        // 顶部加载指示器
        if (loadingMore) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                LinearProgressIndicator(modifier = Modifier.width(120.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    "加载中...",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(12.dp)
                .pointerInput(Unit) {
                    detectTapGestures(
                        onTap = {
                            focusManager.clearFocus()
                        }
                    )
                },
            reverseLayout = true // 最新消息在底部
        ) {
            // 使用预计算的 reversedMsgs
            items(reversedMsgs, key = { it.msgID ?: it.hashCode() }) { m ->
                GroupMessageItem(
                    m, api, im, userCache, me,
                    memberRoleMap, remarkManager, scope,
                    revokedMessages, revokedSeqs,
                    playingMessageId, actionUserId, actionTitle, actionAvatar, actionErr,
                    textFieldValue, atTokenMap, viewingImageUrl, showImageViewer, selectedMessage, showMessageMenu,
                    voicePlayer, ctx
                )
            }
        }

        // 命令提示区域
        if (!commandHintText.isNullOrEmpty()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = commandHintText ?: "",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.bodySmall
                    )
                    IconButton(
                        onClick = { commandHintText = null },
                        modifier = Modifier.size(24.dp)
                    ) {
                        Text("x", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        GroupChatInputArea(
            value = textFieldValue,
            onValueChange = { newValue ->
                // 检测是否输入了 @ 符号
                if (newValue.text.length > textFieldValue.text.length && newValue.text.lastOrNull() == '@') {
                    atQueryStartPosition = newValue.text.length - 1
                    showAtMemberDialog = true
                }

                // 仅在公群中检测 # 符号输入
                val isPublicGroup = groupInfo?.groupType?.equals("Public", true) == true
                if (isPublicGroup && newValue.text.length > textFieldValue.text.length && newValue.text.lastOrNull() == '#') {
                    botCommandQueryStartPosition = newValue.text.length - 1
                    showBotCommandDialog = true
                }

                textFieldValue = newValue
                // 检查并清理已删除的 @token
                if (atTokenMap.isNotEmpty()) {
                    val currentText = newValue.text
                    // A mention is dropped once its label no longer appears anywhere in the text.
                    // Two mentions with the same label stay until both are gone, because the check
                    // uses contains.
                    val cleaned = atTokenMap.filter { (_, token) -> currentText.contains(token) }
                    if (cleaned.size != atTokenMap.size) {
                        atTokenMap = cleaned
                    }
                }
                // 当文本被清空时，也清除命令提示
                if (newValue.text.isEmpty()) {
                    commandHintText = null
                }
            },
            showVoiceInput = showVoiceInput,
            onToggleVoice = {
                if (!showVoiceInput && !hasRecordPermission) {
                    recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
                showVoiceInput = !showVoiceInput
            },
            hasRecordPermission = hasRecordPermission,
            voiceRecorder = voiceRecorder,
            isRecording = isRecording,
            onRecordingChange = { isRec ->
                isRecording = isRec
                if (isRec) {
                    // 开始录音定时器
                    scope.launch {
                        voiceRecorder.startTimer { duration -> recordingDuration = duration }
                    }
                }
            },
            recordingDuration = recordingDuration,
            onVoiceSent = { filePath, duration -> 
                scope.launch {
                    try {
                        val sentMsg = withContext(Dispatchers.IO) { im.sendGroupVoice(groupId, filePath, duration) }
                        msgs = msgs + sentMsg
                        reversedMsgs = listOf(sentMsg) + reversedMsgs
                        // Unlike the text and image paths, the scroll delay here runs in the same
                        // coroutine as the send.
                        delay(100)
                        listState.animateScrollToItem(0)
                    } catch (e: Exception) {
                        err = e.message
                    }
                }
            },
            showPlusMenu = showPlusMenu,
            onTogglePlusMenu = { showPlusMenu = !showPlusMenu },
            onSend = sendMessage,
            imagePickerState = imagePickerState,
            scope = scope,
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding(),
            isMuted = isMuted
        )
    }

    actionUserId?.let { uid ->
        // 群成员操作菜单
        val enableAddFriend = (uid != me?.im_user_id)
        // A blank or missing title falls back to the user ID.
        val groupActionTitle = actionTitle?.takeIf { it.isNotBlank() } ?: uid
        MemberActionsDialog(
            title = groupActionTitle,
            avatar = actionAvatar,
            enableAddFriend = enableAddFriend,
            err = actionErr,
            onOpenChat = {
                actionUserId = null
                ChatNavState.openPeer(uid)
            },
            onAddFriend = {
                scope.launch {
                    try {
                        im.addFriend(uid)
                        actionErr = null
                        Toast.makeText(ctx, "已发送好友申请", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        actionErr = e.message
                    }
                }
            },
            onShowInfo = {
                actionUserId = null
                showUserInfo = uid
            },
            onDismiss = {
                actionUserId = null
            }
        )
    }

    showUserInfo?.let { uid ->
        UserDetailDialog(
            api = api,
            im = im,
            targetUserId = uid,
            userCache = userCache,
            onDismiss = { showUserInfo = null },
            onOpenChat = { peerId ->
                showUserInfo = null
                ChatNavState.openPeer(peerId)
            }
        )
    }


    // 图片查看器弹窗
    if (showImageViewer && viewingImageUrl != null) {
        ImageViewerDialog(
            imageUrl = viewingImageUrl!!,
            onDismiss = {
                showImageViewer = false
                viewingImageUrl = null
            }
        )
    }

    if (showMessageMenu && selectedMessage != null) {
        // Non-null here because of the check just above in the same composition.
        val m = selectedMessage!!

        MessageActionDialog(
            message = m,
            myRole = myRole,
            me = me,
            onDismiss = {
                showMessageMenu = false
                selectedMessage = null
            },
            onRevoke = { message ->
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { im.revokeMessage(message) }
                        val text = "你撤回了一条消息"
                        // Own revokes are recorded by both msgID and seq. Remote revokes are
                        // recorded by msgID only.
                        message.msgID?.let { revokedMessages = revokedMessages + (it to text) }
                        revokedSeqs = revokedSeqs + (message.seq to text)
                        Toast.makeText(ctx, "已撤回", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        err = e.message
                    }
                }
            },
            onCopy = { message ->
                val text = message.textElem?.text ?: ""
                if (text.isNotEmpty()) {
                    val cm = ctx.getSystemService(ClipboardManager::class.java)
                    cm?.setPrimaryClip(ClipData.newPlainText("message", text))
                    Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                }
            },
            onQuote = { message ->
                val text = message.textElem?.text ?: ""
                if (text.isNotEmpty()) {
                    // The quote replaces the whole input and places the cursor at its end.
                    val quoteText = "「$text」"
                    textFieldValue = TextFieldValue(text = quoteText, selection = TextRange(quoteText.length))
                }
            },
            onReply = { message ->
                scope.launch {
                    try {
                        val senderId = message.sender ?: return@launch
                        // Replying to oneself does nothing. The mention is sent at once rather
                        // than placed in the input box.
                        if (senderId == me?.im_user_id) return@launch
                        // The sender ID is used when the cache has no nickname.
                        val name = userCache[senderId]?.nickname ?: senderId
                        withContext(Dispatchers.IO) { im.sendGroupTextWithAt(groupId, "@$name ", listOf(senderId)) }
                        Toast.makeText(ctx, "已发送", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        err = e.message
                    }
                }
            }
        )
    }


    if (showClearConfirm) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { im.clearGroupHistory(groupId) }
                            // Local lists are emptied only after the clear call succeeds.
                            msgs = emptyList()
                            reversedMsgs = emptyList()
                        } catch (e: Exception) {
                            err = e.message
                        }
                    }
                    showClearConfirm = false
                }) { Text("确定") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { showClearConfirm = false }) { Text("取消") }
            },
            title = { Text("清空聊天记录") },
            text = { Text("清空聊天记录？") }
        )
    }

    if (showQuitConfirm) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showQuitConfirm = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { im.quitGroup(groupId) }
                            // The screen is left only when quitting succeeds. On failure the error
                            // is shown and the screen stays open.
                            onBack()
                        } catch (e: Exception) {
                            err = e.message
                        }
                    }
                    showQuitConfirm = false
                }) { Text("退出") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { showQuitConfirm = false }) { Text("取消") }
            },
            title = { Text("退出群聊") },
            text = { Text("退出群聊？") }
        )
    }

    if (showManage) {
        GroupManageDialog(
            api = api,
            im = im,
            groupId = groupId,
            onDismiss = { showManage = false }
        )
    }

    // @成员选择弹窗
    if (showAtMemberDialog) {
        AtMemberSelectionDialog(
            groupId = groupId,
            im = im,
            api = api,
            userCache = userCache,
            memberRoleMap = memberRoleMap,
            isAdmin = myRole == 400 || myRole == 300, // 管理员或群主
            onDismiss = { showAtMemberDialog = false },
            onMemberSelected = { memberId, displayName ->
                // 插入 @成员名 到输入框
                if (atQueryStartPosition in 0 until textFieldValue.text.length) {
                    // The range check above drops the selection if the text shrank past the '@'.
                    // For "hi @" with start 3 and token "@Bob ", the result is "hi @Bob " with the
                    // cursor at 3 + 5 = 8.
                    val beforeAt = textFieldValue.text.substring(0, atQueryStartPosition)
                    val afterAt = textFieldValue.text.substring(atQueryStartPosition + 1) // 跳过 @ 符号本身

                    // 如果是 "全体成员"，使用特殊标记
                    val atToken = if (memberId == "__AT_ALL__") {
                        "@全体成员 "
                    } else {
                        "@$displayName "
                    }

                    val newText = beforeAt + atToken + afterAt
                    val newCursorPos = beforeAt.length + atToken.length

                    textFieldValue = TextFieldValue(
                        text = newText,
                        selection = TextRange(newCursorPos)
                    )
                    // 记录 @token，发送时转换为 atUserList
                    val key = if (memberId == "__AT_ALL__") atAllId else memberId
                    val label = if (memberId == "__AT_ALL__") "@全体成员" else "@$displayName"
                    atTokenMap = atTokenMap + (key to label)
                }
                atQueryStartPosition = -1
            }
        )
    }

    // 机器人命令选择弹窗
    if (showBotCommandDialog) {
        com.syrilia.chat.groupchat.BotCommandSelectionDialog(
            isAdmin = myRole == 400 || myRole == 300,
            onDismiss = { showBotCommandDialog = false },
            onCommandSelected = { command, hint ->
                if (botCommandQueryStartPosition in 0 until textFieldValue.text.length) {
                    // The chosen command replaces the '#'. For "x #" with start 2 and command
                    // "/help", the result is "x /help " with the cursor at 2 + 5 + 1 = 8.
                    val beforeHash = textFieldValue.text.substring(0, botCommandQueryStartPosition)
                    val afterHash = textFieldValue.text.substring(botCommandQueryStartPosition + 1)
                    val newText = beforeHash + command + " " + afterHash
                    val newCursorPos = beforeHash.length + command.length + 1
                    textFieldValue = TextFieldValue(
                        text = newText,
                        selection = TextRange(newCursorPos)
                    )
                    // hint 作为提示文字显示，不注入到消息文本
                    commandHintText = hint
                }
                botCommandQueryStartPosition = -1
            }
        )
    }

    // 搜索对话框
    if (showSearchDialog) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showSearchDialog = false },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        val keyword = searchKeyword.trim()
                        if (keyword.isEmpty()) {
                            Toast.makeText(ctx, "请输入关键词", Toast.LENGTH_SHORT).show()
                        } else {
                            scope.launch {
                                isSearching = true
                                try {
                                    // Each search replaces the previous results rather than adding
                                    // to them.
                                    searchResults = withContext(Dispatchers.IO) { im.searchGroupMessages(groupId, keyword) }
                                } catch (e: Exception) {
                                    Toast.makeText(ctx, "搜索失败: ${e.message}", Toast.LENGTH_SHORT).show()
                                } finally {
                                    isSearching = false
                                }
                            }
                        }
                    },
                    enabled = !isSearching
                ) { Text(if (isSearching) "搜索中..." else "搜索") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = {
                    showSearchDialog = false
                    searchKeyword = ""
                    searchResults = emptyList()
                }) { Text("取消") }
            },
            title = { Text("搜索消息") },
            text = {
                Column {
                    androidx.compose.material3.OutlinedTextField(
                        value = searchKeyword,
                        onValueChange = { searchKeyword = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("关键词") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    if (isSearching) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    if (searchResults.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "找到 ${searchResults.size} 条结果",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.height(8.dp))
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 300.dp)
                        ) {
                            items(searchResults) { msg ->
                                SearchResultItem(
                                    msg = msg,
                                    currentIndex = selectedSearchResultIndex,
                                    onItemClick = { index ->
                                        selectedSearchResultIndex = index
                                        // 关闭搜索对话框
                                        showSearchDialog = false
                                        // 定位到消息列表中的对应消息
                                        val pos = reversedMsgs.indexOfFirst { it.msgID == msg.msgID }
                                        if (pos >= 0) {
                                            // reversedMsgs indices match LazyColumn item indices
                                            // because the list renders reversedMsgs directly.
                                            // Results outside the loaded history show a toast
                                            // instead.
                                            scope.launch { listState.animateScrollToItem(pos) }
                                        } else {
                                            Toast.makeText(ctx, "消息不在当前列表中", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}
