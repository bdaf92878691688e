/*
 * Shows one group conversation and keeps it live. On entry it loads up to 50 messages from the
 * local store, and asks the cloud once per user and group when the local store is empty. The
 * messages are kept as a sorted list plus a reversed copy, which a reverse-layout LazyColumn draws
 * with the newest message at the bottom. Send, paging, incoming and revoke flows all write into
 * the same remembered MutableState holders, which are passed by reference to helper classes, so a
 * helper writing `.value` recomposes the screen. Boolean or nullable flags, set from the list, the
 * top menu and the input area, open the dialogs for member actions, @ mentions, # bot commands,
 * search, clearing and quitting. GroupMessageItem chooses between a revoke tip, a system tip and a
 * bubble for each message, and the displayName overloads and extractTipsOpUserId turn user IDs
 * into shown text.
 */
package com.syrilia.chat

import android.Manifest
import android.content.Context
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
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextAlign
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
import com.syrilia.chat.groupchat.GroupChatMessageBubble
import com.syrilia.chat.groupchat.GroupSystemMessage
import com.syrilia.chat.groupchat.MessageActionDialog
import com.syrilia.chat.im.IMClient
import com.syrilia.chat.im.ImMessageCompat
import com.syrilia.chat.utils.rememberImagePicker
import com.syrilia.chat.voice.VoicePlayer
import com.syrilia.chat.voice.VoiceRecorder
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER
import com.tencent.imsdk.v2.V2TIMGroupTipsElem
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most state is declared twice: as a holder named `…State`, which helpers and child composables
 * receive and write, and as a delegated var of the same name, which this function reads and sets.
 * Both point at one value, so a write through either one is seen by the other.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatDetail(
    api: ApiService,
    im: IMClient,
    groupId: String,
    me: MeResp?,
    userCache: MutableMap<String, UserItem>,
    remarkManager: RemarkManager,
    tokenStore: TokenStore,
    onBack: () -> Unit,
    onShowMembers: () -> Unit = {},
    onShowBotManagement: (String, String) -> Unit = { _, _ -> },
    onShowQueueManagement: (String) -> Unit = {}
) {
    // Used by the tap detector on the message list, so tapping the conversation takes focus away
    // from the text input.
    val focusManager = LocalFocusManager.current
    // Jobs launched here belong to this composition and are cancelled when the screen leaves it.
    // This includes sends, uploads, revokes and the group info and member loads.
    val scope = rememberCoroutineScope()
    // 保存成员角色映射（memberId -> role）
    val memberRoleMap = remember { mutableStateMapOf<String, Int>() }
    val ctx = LocalContext.current
    // Stays null until the token store's flow first emits. It is passed to the menu content as
    // State, so the menu reads the latest token when it is shown.
    val token = tokenStore.tokenFlow().collectAsState(initial = null)

    // Holds the list in the order produced by the timestamp-then-seq sort. Wherever this function
    // writes it, it writes reversedMsgs in the same step.
    val msgsState = remember { mutableStateOf<List<V2TIMMessage>>(emptyList()) }
    var msgs by msgsState
    // The LazyColumn uses reverseLayout, so index 0 of this reversed copy is drawn at the bottom.
    // The list state, the history loader and the search jump all count indices in this list.
    val reversedMsgsState = remember { mutableStateOf<List<V2TIMMessage>>(emptyList()) } // 预计算的反转列表
    var reversedMsgs by reversedMsgsState
    var loading by remember { mutableStateOf(true) }
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    // Starts true so the scroll watcher may page right away. It becomes false when the first page
    // returns fewer than 50 messages, and HistoryLoader receives it to update as it pages.
    val hasMoreHistoryState = remember { mutableStateOf(true) }
    var hasMoreHistory by hasMoreHistoryState
    
    // A TextFieldValue rather than a String, because the @ and # insertions and the quote action
    // must place the cursor right after the text they insert.
    val textFieldValueState = remember { mutableStateOf(TextFieldValue("")) }
    var textFieldValue by textFieldValueState
    /** 已插入的 @ 用户：userID -> "@displayName" 格式 */
    val atTokenMapState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var atTokenMap by atTokenMapState
    // 发送时使用的 atUserList
    val atUserIds = remember(atTokenMap) { atTokenMap.keys.toList() }
    // This is the key stored in atTokenMap when the @ dialog returns its "__AT_ALL__" member ID.
    // It stands in for every member when the mention list is sent.
    val atAllId = "__kImSDK_MesssageAtALL__"
    
    // 搜索相关状态
    var searchKeyword by remember { mutableStateOf("") }
    val searchResultsState = remember { mutableStateOf<List<V2TIMMessage>>(emptyList()) }
    var searchResults by searchResultsState
    var isSearching by remember { mutableStateOf(false) }
    // -1 means that no search result is selected. SearchResultsContent writes it when a result is
    // tapped.
    val selectedSearchResultIndexState = remember { mutableStateOf(-1) }
    var selectedSearchResultIndex by selectedSearchResultIndexState

    // 语音相关状态
    var hasRecordPermission by remember { mutableStateOf(false) }
    // The result of the permission request goes straight into hasRecordPermission. The input area
    // receives that flag, along with the recorder.
    val recordPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasRecordPermission = it
    }
    // A single recorder and a single player are remembered for the whole composition, and both are
    // released by the DisposableEffect below.
    val voiceRecorder = remember { VoiceRecorder(ctx) }
    val voicePlayer = remember { VoicePlayer(ctx) }
    val isRecordingState = remember { mutableStateOf(false) }
    var isRecording by isRecordingState
    // Written by the recorder's timer callback once recording starts. The input area shows it as
    // the recording length.
    val recordingDurationState = remember { mutableStateOf(0) }
    var recordingDuration by recordingDurationState
    val playingMessageIdState = remember { mutableStateOf<String?>(null) }
    var playingMessageId by playingMessageIdState
    var showVoiceInput by remember { mutableStateOf(false) }

    // Only this flag is keyed on groupId. The other remembered holders keep their values if
    // groupId changes while this composable stays in the composition, and only the load effect
    // below overwrites the message lists.
    var cloudLoading by remember(groupId) { mutableStateOf(false) }
    val groupInfoState = remember { mutableStateOf<V2TIMGroupInfo?>(null) }
    var groupInfo by groupInfoState
    val showMenuState = remember { mutableStateOf(false) }
    var showMenu by showMenuState
    val showClearConfirmState = remember { mutableStateOf(false) }
    var showClearConfirm by showClearConfirmState
    val showManageState = remember { mutableStateOf(false) }
    var showManage by showManageState
    val showQuitConfirmState = remember { mutableStateOf(false) }
    var showQuitConfirm by showQuitConfirmState
    
    val selectedMessageState = remember { mutableStateOf<V2TIMMessage?>(null) }
    var selectedMessage by selectedMessageState
    val showMessageMenuState = remember { mutableStateOf(false) }
    var showMessageMenu by showMessageMenuState
    
    // Compared with the SDK's owner and admin role constants. It stays 0 until loadMemberState
    // sets it, so admin-only choices in the @ dialog, the bot dialog and the message menu are
    // hidden until the member list arrives.
    val myRoleState = remember { mutableStateOf(0) } // 300、400 为管理员或群主
    var myRole by myRoleState
    /** 本人是否被禁言 */
    val isMutedState = remember { mutableStateOf(false) }
    var isMuted by isMutedState
    /** 禁言结束时间戳 */
    val muteUntilState = remember { mutableStateOf(0L) }
    var muteUntil by muteUntilState

    // Avatar clicks in GroupMessageItem set these four holders together. A non-null actionUserId
    // opens MemberActionsDialog, and setting it back to null closes the dialog.
    val actionUserIdState = remember { mutableStateOf<String?>(null) }
    var actionUserId by actionUserIdState
    val actionTitleState = remember { mutableStateOf<String?>(null) }
    var actionTitle by actionTitleState
    val actionAvatarState = remember { mutableStateOf<String?>(null) }
    var actionAvatar by actionAvatarState
    val actionErrState = remember { mutableStateOf<String?>(null) }
    var actionErr by actionErrState

    // A non-null user ID here opens UserDetailDialog. It is set from the member action dialog's
    // "view info" choice, which first clears actionUserId so only one dialog is shown.
    var showUserInfo by remember { mutableStateOf<String?>(null) }

    // 消息撤回：按 msgID 追踪哪些消息被撤回（替换为通知文本）
    val revokedMessagesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var revokedMessages by revokedMessagesState
    // 按 seq 追踪撤回的消息
    val revokedSeqsState = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    var revokedSeqs by revokedSeqsState
    
    // @成员选择相关状态
    var showAtMemberDialog by remember { mutableStateOf(false) }
    // An index into the input text, where -1 means no mention is in progress. Insertion happens
    // only if the index is still inside the current text when a member is picked.
    var atQueryStartPosition by remember { mutableStateOf(-1) } // @ 符号的位置
    var botCommandQueryStartPosition by remember { mutableStateOf(-1) } // # 符号的位置
    
    // 机器人命令选择相关状态（# 命令）
    var showBotCommandDialog by remember { mutableStateOf(false) }
    // A non-empty hint shows a bar above the input. The bar's x button dismisses it, and the hint
    // is cleared when the input becomes empty.
    val commandHintTextState = remember { mutableStateOf<String?>(null) } // 命令提示文本
    var commandHintText by commandHintTextState

    var showPlusMenu by remember { mutableStateOf(false) }
    // While true, a determinate bar is drawn above the top bar. The upload task writes progress
    // from 0 to 100, which is divided by 100f when drawn.
    val sendingImageState = remember { mutableStateOf(false) }
    var sendingImage by sendingImageState
    val imageUploadProgressState = remember { mutableStateOf(0) }
    var imageUploadProgress by imageUploadProgressState

    // 图片查看器状态
    val showImageViewerState = remember { mutableStateOf(false) }
    var showImageViewer by showImageViewerState
    val viewingImageUrlState = remember { mutableStateOf<String?>(null) }
    var viewingImageUrl by viewingImageUrlState

    // 搜索对话框状态
    val showSearchDialogState = remember { mutableStateOf(false) }
    var showSearchDialog by showSearchDialogState

    // Shared by the message list, the initial scroll, the paging watcher, the incoming collector,
    // the send helpers and the search jump, so all of them scroll the same list.
    val listState = rememberLazyListState()

    // 图片选择器状态（用于拍照和相册选择）
    val imagePickerState = rememberImagePicker(
        onImageSelected = { imagePath ->
            android.util.Log.d("GroupChat", "Selected image: $imagePath")
            sendingImage = true
            imageUploadProgress = 0
            // 发送图片消息：进度 0..100，失败以 toast 报告，结束时复位发送状态
            scope.launch {
                // Receives the holders rather than their values, so it can report progress, add
                // the sent message to both lists and clear sendingImage when it finishes.
                ImagePickerSendTask(im, groupId, imagePath, listState, ctx, imageUploadProgressState, msgsState,
                    reversedMsgsState, sendingImageState).run()
            }
        }
    )

    // 初始化语音权限
    LaunchedEffect(Unit) {
        // Checks the permission once on entry. If it is not granted, the first time voice input is
        // opened the permission is requested through the launcher.
        hasRecordPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    // 清理语音资源
    DisposableEffect(Unit) {
        // Runs when the screen leaves the composition, so any recording or playback still running
        // is stopped along with its resources.
        onDispose {
            voiceRecorder.release()
            voicePlayer.release()
        }
    }

    // 发送消息（支持 @成员 - 仅群组有效）
    val sendMessage = {
        val text = textFieldValue.text.trim()
        if (text.isNotEmpty()) {
            // Input and mentions are cleared only after a successful send, so a failed send keeps
            // the text for another attempt; the failure shows in the error line.
            scope.launch {
                // atUserIds is the list from the recomposition that created this lambda. The
                // lambda is rebuilt on every recomposition, so it matches the current atTokenMap.
                sendMessageAndRefresh(atUserIds, text, im, groupId, listState, atTokenMapState, errState,
                    textFieldValueState, msgsState, reversedMsgsState)
            }
        }
    }

    // Restarts whenever groupId changes and cancels the previous run. The state is reset first so
    // an earlier error or progress bar does not carry over.
    LaunchedEffect(groupId) {
        try {
            err = null
            loading = true
            cloudLoading = false

            // Asks only the local store first, for at most 50 messages. The cloud is consulted
            // only when this comes back empty.
            var list = im.getGroupHistoryLocalOnly(groupId, 50, null)
            if (list.isEmpty()) {
                // The warm-up flag is stored per user and group, for example
                // "conv_warmed_group_u1_g9", so each user's first visit to a group can ask the
                // cloud once.
                val sp = ctx.getSharedPreferences("im_local_cache", Context.MODE_PRIVATE)
                val key = "conv_warmed_group_${me?.im_user_id}_$groupId"
                val warmed = sp.getBoolean(key, false)
                if (!warmed) {
                    cloudLoading = true
                    // The cloud fetch shows the cloudLoading bar. If it throws, the catch skips
                    // the flag write below, so the next entry tries the cloud again.
                    val fetched = im.getGroupHistory(groupId, 50, null)
                    cloudLoading = false
                    if (fetched.isNotEmpty()) list = fetched
                    // The flag is written even when the cloud also returned nothing. After that,
                    // an empty local store no longer triggers a cloud request for this user and
                    // group.
                    sp.edit().putBoolean(key, true).apply()
                }
            }

            // History comes newest first; seq orders messages sent within the same second.
            msgs = list.sortedWith(ThenBySeq(TimestampComparator()))
            // The reversed copy must be rebuilt from the newly sorted list, because it is what the
            // LazyColumn and the paging loader index into.
            reversedMsgs = msgs.reversed()
            // A full page suggests older messages may exist. For example, 50 messages leaves
            // paging on and 37 turns it off, counted from whichever list was kept.
            hasMoreHistory = list.size >= 50
            // 进入群组后立即标记已读，清除红点
            im.markGroupRead(groupId)
            // LazyColumn reverseLayout=true，位置0就是底部（最新消息）
            if (list.isNotEmpty()) {
                // The short delay gives the list time to lay out the new items before it scrolls
                // to index 0, which is the newest message at the bottom.
                delay(100)
                listState.animateScrollToItem(0)
            }
        } catch (e: Exception) {
            // The message shows in the "错误7：" line. An exception without a message sets err to
            // null, so no line is shown.
            err = e.message
        } finally {
            // The finally block clears both progress flags after success, failure or cancellation,
            // so no bar is left running.
            loading = false
            cloudLoading = false
        }

        // These are launched in the composition scope after the history step, so they start only
        // once loading has finished or failed. They are not cancelled when groupId changes,
        // because they do not belong to this effect.
        scope.launch { loadGroupInfo(im, groupId, groupInfoState) }
        // Fills the role map, my role and my mute state from the member list.
        scope.launch { loadMemberState(im, groupId, memberRoleMap, me, myRoleState, muteUntilState, isMutedState) }
    }

    // 监听滚动位置，加载更多历史消息
    LaunchedEffect(listState) {
        // reverseLayout puts the oldest loaded message at the highest index, so older history is
        // fetched once the last visible index comes within three items of the end. loadingMore
        // prevents a second fetch from overlapping a running one.
        snapshotFlow(LastVisibleIndexProvider(listState))
            .collect(HistoryLoader(im, groupId, reversedMsgsState, loadingMoreState, hasMoreHistoryState, msgsState))
    }

    // Keyed on groupId, so the collector is rebuilt with the new group's ID and stops handling the
    // previous group's messages.
    LaunchedEffect(groupId) {
        // Appends this group's messages, marks the group read, scrolls to the newest one, and
        // follows mute tips (type 8) aimed at me.
        im.incoming.collect(GroupChatMessageCollector(groupId, im, listState, me, msgsState, reversedMsgsState, muteUntilState, isMutedState))
    }

    // ──── 撤回通知监听 ────
    // Both record the revoker's name by msgID; GroupMessageItem turns it into a tip.
    LaunchedEffect(groupId) {
        // This collector receives the API and the user cache so it can turn a revoker's ID into a
        // name before storing it in revokedMessages.
        im.revokedInfo.collect(RevokedInfoCollector(api, userCache, im, revokedMessagesState))
    }
    LaunchedEffect(groupId) {
        // This collector receives groupId and msgsState, so it can tell whether a revoked ID
        // belongs to this conversation before recording it.
        im.revokedMsgId.collect(RevokedMessageCollector(groupId, revokedMessagesState, msgsState))
    }

    // The layout from top to bottom is: upload bar, top bar, cloud bar, error line, paging
    // indicator, message list, command hint and input. The list's weight gives it all the space
    // left over.
    Column(modifier = Modifier.fillMaxSize()) {
        if (sendingImage) {
            // The progress is scaled to a fraction; for example, 45 becomes 0.45 of the bar.
            LinearProgressIndicator(progress = imageUploadProgress / 100f, modifier = Modifier.fillMaxWidth())
        }

        // The group type is compared with "Public", ignoring case. When groupInfo is still null
        // the group counts as not public, so the plain title is shown until loadGroupInfo
        // finishes.
        TopAppBar(
            title = {
                val isPublicGroup = groupInfo?.groupType?.equals("Public", true) == true
                androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    // Falls back to "群聊" when the info has not loaded yet or the name is blank.
                    Text(
                        groupInfo?.groupName?.ifBlank { "群聊" } ?: "群聊",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (isPublicGroup) Color.Red else MaterialTheme.colorScheme.onSurface
                    )
                    // Only public groups get the red title, the robot mark and the gold "公开"
                    // badge. The same check also enables # command detection in the input.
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
                IconButton(onClick = ShowSearchDialogAction(showSearchDialogState)) { Text("🔍") }
                IconButton(onClick = { showMenu = true }) { Text("⋮") }
                // Members, bot and queue pages (Public groups, with the group name and the queue
                // URL), manage (owner/admin), clear and quit.
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    // Receives the holders, so its items can close the menu and open the manage,
                    // clear and quit dialogs by setting them to true.
                    GroupChatMenuContent(onShowMembers, onShowBotManagement, groupId, token, onShowQueueManagement,
                        showMenuState, groupInfoState, myRoleState, showManageState, showClearConfirmState, showQuitConfirmState)
                }
            }
        )

        // Shown only while the one-time cloud fetch for an empty local store is running.
        if (cloudLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        err?.let { e ->
            Text(text = "错误7：$e", modifier = Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
        }

        // 顶部加载指示器
        if (loadingMore) {
            // Shown while HistoryLoader is fetching older pages. It sits above the list because
            // older messages are added at the top.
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

        // With reverseLayout, item 0 sits at the bottom and higher indices go upward. That is why
        // paging watches the last visible index and why the initial scroll goes to 0.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(12.dp)
                .pointerInput(Unit) {
                    // Because pointerInput is keyed on Unit, the detector is installed once. A tap
                    // on empty list space clears focus.
                    detectTapGestures(
                        onTap = {
                            focusManager.clearFocus()
                        }
                    )
                },
            reverseLayout = true // 最新消息在底部
        ) {
            // 使用预计算的 reversedMsgs
            items(reversedMsgs, key = MessageKeySelector) { m ->
                GroupMessageItem(
                    m, api, im, userCache, me,
                    memberRoleMap, remarkManager, scope,
                    revokedMessages, revokedSeqs,
                    playingMessageIdState, actionUserIdState, actionTitleState, actionAvatarState, actionErrState,
                    textFieldValueState, atTokenMapState, viewingImageUrlState, showImageViewerState, selectedMessageState, showMessageMenuState,
                    voicePlayer, ctx
                )
            }
        }

        // 命令提示区域
        if (!commandHintText.isNullOrEmpty()) {
            // Shown only while a bot command hint is set. Selecting a command in the # dialog
            // fills it.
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
                        onClick = ClearCommandHint(commandHintTextState),
                        modifier = Modifier.size(24.dp)
                    ) {
                        Text("x", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        // The muted state is passed in so the input area can reflect that this member is muted.
        // Sending still goes through the callbacks below.
        GroupChatInputArea(
            textFieldValue = textFieldValue,
            onTextFieldValueChange = { newValue ->
                // 检测是否输入了 @ 符号
                if (newValue.text.length > textFieldValue.text.length && newValue.text.lastOrNull() == '@') {
                    // The check fires only when the text grew and its last character is '@'. For
                    // example, "hi" becoming "hi@" records position 2 and opens the dialog, while
                    // an '@' typed in the middle of the text does not open it.
                    atQueryStartPosition = newValue.text.length - 1
                    showAtMemberDialog = true
                }

                // 仅在公群中检测 # 符号输入
                val isPublicGroup = groupInfo?.groupType?.equals("Public", true) == true
                if (isPublicGroup && newValue.text.length > textFieldValue.text.length && newValue.text.lastOrNull() == '#') {
                    // Works like the @ check but applies only in public groups. For example, "#"
                    // typed into empty input records position 0.
                    botCommandQueryStartPosition = newValue.text.length - 1
                    showBotCommandDialog = true
                }

                textFieldValue = newValue
                // 检查并清理已删除的 @token
                if (atTokenMap.isNotEmpty()) {
                    // A mention stays only while its "@name" label still appears somewhere in the
                    // input. Deleting the text of a mention therefore also removes that member
                    // from the list sent with the message.
                    val currentText = newValue.text
                    val cleaned = atTokenMap.filter { (_, token) -> currentText.contains(token) }
                    if (cleaned.size != atTokenMap.size) {
                        // The map is replaced only when something was removed, so typing ordinary
                        // text does not write atTokenMap again.
                        atTokenMap = cleaned
                    }
                }
                // 当文本被清空时，也清除命令提示
                if (newValue.text.isEmpty()) {
                    // Emptying the input also drops a command hint left over from an earlier #
                    // selection.
                    commandHintText = null
                }
            },
            showVoiceInput = showVoiceInput,
            onToggleVoiceInput = {
                if (!showVoiceInput && !hasRecordPermission) {
                    // The permission is requested when voice input is being opened without it. The
                    // toggle below flips immediately, without waiting for the user's answer.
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
                        // Runs in the screen scope and feeds each timer tick into
                        // recordingDuration.
                        voiceRecorder.startTimer { duration -> recordingDuration = duration }
                    }
                }
            },
            recordingDuration = recordingDuration,
            onSendVoice = { filePath, duration ->
                // A failed send shows in the error line; a sent one reloads the latest history.
                scope.launch {
                    // Receives the file path and the duration reported by the input area, along
                    // with the list holders that it reloads after a successful send.
                    sendVoiceAndReload(im, groupId, filePath, duration, listState, msgsState, reversedMsgsState, errState)
                }
            },
            showPlusMenu = showPlusMenu,
            onTogglePlusMenu = { showPlusMenu = !showPlusMenu },
            onSendTextMessage = sendMessage,
            imagePickerState = imagePickerState,
            scope = scope,
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding(),
            isMuted = isMuted
        )
    }

    // Opens when an avatar click sets actionUserId. Each choice except "add friend" clears
    // actionUserId and so closes the dialog.
    actionUserId?.let { uid ->
        // 群成员操作菜单
        val enableAddFriend = (uid != me?.im_user_id)
        // Uses the member's user ID as the title when no non-blank name came with the avatar
        // click.
        val groupActionTitle = actionTitle?.takeIf { it.isNotBlank() } ?: uid
        MemberActionsDialog(
            title = groupActionTitle,
            avatarUrl = actionAvatar,
            enableAddFriend = enableAddFriend,
            errorText = actionErr,
            onChat = {
                actionUserId = null
                ChatNavState.openPeer(uid)
            },
            onAddFriend = {
                scope.launch {
                    // A refused request shows in the dialog instead of the success toast.
                    val r = im.addFriend(uid)
                    // The result is a pair: whether the request succeeded, and an optional error
                    // message.
                    if (r.first) {
                        actionErr = null
                        Toast.makeText(ctx, "已发送好友申请", Toast.LENGTH_SHORT).show()
                    } else {
                        // Uses a fixed Chinese fallback message when the refusal carries no text.
                        actionErr = r.second ?: "添加好友失败"
                    }
                }
            },
            onViewInfo = {
                actionUserId = null
                showUserInfo = uid
            },
            onDismiss = {
                actionUserId = null
            }
        )
    }

    // Opening a chat from here clears showUserInfo first, so the dialog closes before the
    // navigation happens.
    showUserInfo?.let { uid ->
        UserDetailDialog(
            api = api,
            im = im,
            peerId = uid,
            userCache = userCache,
            onDismiss = { showUserInfo = null },
            remarkManager = remarkManager,
            onStartChat = { peerId ->
                showUserInfo = null
                ChatNavState.openPeer(peerId)
            }
        )
    }


    // 图片查看器弹窗
    if (showImageViewer && viewingImageUrl != null) {
        // The condition above has already checked viewingImageUrl for null, which is what allows
        // the !! here. Dismissing clears both fields.
        ImageViewerDialog(
            imageUrl = viewingImageUrl!!,
            onDismiss = {
                showImageViewer = false
                viewingImageUrl = null
            }
        )
    }

    // Opens when a long press on a bubble sets both selectedMessage and showMessageMenu.
    // Dismissing clears both.
    if (showMessageMenu && selectedMessage != null) {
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
                // A refused revoke shows as an error and toast; a done one is recorded as "你".
                scope.launch {
                    // Receives both revoke maps and both list holders, so it can record "你" as the
                    // revoker and refresh the lists after a revoke.
                    revokeMessageAndRefresh(im, message, ctx, groupId, errState, revokedMessagesState, revokedSeqsState,
                        msgsState, reversedMsgsState)
                }
            },
            onCopy = { message ->
                val text = message.textElem?.text ?: ""
                if (text.isNotEmpty()) {
                    // Copies only the text element. Messages without text, such as images or
                    // voice, copy nothing and show no toast.
                    val cm = ctx.getSystemService(ClipboardManager::class.java)
                    cm?.setPrimaryClip(ClipData.newPlainText("message", text))
                    Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                }
            },
            onQuote = { message ->
                val text = message.textElem?.text ?: ""
                if (text.isNotEmpty()) {
                    // The quote replaces the whole input rather than adding to it, and puts the
                    // cursor at the end. For example, "hi" becomes "「hi」" with the cursor at 4.
                    val quoteText = "「$text」"
                    textFieldValue = TextFieldValue(text = quoteText, selection = TextRange(quoteText.length))
                }
            },
            onMute = { message ->
                // 禁言该成员 10 分钟；失败显示在错误行
                scope.launch {
                    // A message with no sender is skipped and no request is sent.
                    val senderId = message.sender ?: return@launch
                    val r = im.muteGroupMember(groupId, senderId, 600)
                    if (r.first) Toast.makeText(ctx, "已禁言", Toast.LENGTH_SHORT).show() else err = r.second
                }
            }
        )
    }


    // The dialog closes as soon as the request is launched. Only a response code of 0 empties the
    // local lists, and any other code shows the response's msg in the error line.
    if (showClearConfirm) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    scope.launch {
                        try {
                            // The backend clears the group's history in the IM store.
                            val resp = api.imClearGroup(mapOf("group_id" to groupId))
                            if (resp.code == 0) {
                                msgs = emptyList()
                                reversedMsgs = emptyList()
                            } else {
                                err = resp.msg
                            }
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

    // Leaving goes through onBack only when the quit succeeds. Otherwise the message goes to the
    // error line and the screen stays open.
    if (showQuitConfirm) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showQuitConfirm = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    scope.launch {
                        try {
                            val r = im.quitGroup(groupId)
                            if (r.first) onBack() else err = r.second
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

    // This dialog is opened from the top menu, which offers it only according to myRole.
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
        // Receives the role map and whether the current user is owner or admin, so "全体成员" and role
        // marks can depend on them.
        AtMemberSelectionDialog(
            groupId = groupId,
            im = im,
            api = api,
            userCache = userCache,
            memberRoleMap = memberRoleMap,
            isAdminOrOwner = myRole == V2TIM_GROUP_MEMBER_ROLE_OWNER || myRole == V2TIM_GROUP_MEMBER_ROLE_ADMIN, // 管理员或群主
            onDismiss = { showAtMemberDialog = false },
            onSelectMember = { memberId, displayName ->
                // 插入 @成员名 到输入框
                if (atQueryStartPosition in 0 until textFieldValue.text.length) {
                    // For example, with "hi @" and position 3, beforeAt is "hi " and afterAt is
                    // "". Picking "Ann" gives "hi @Ann " with the cursor at 8. The character at
                    // the recorded position is dropped and replaced by the token.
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
                    // The label has no trailing space, so the check in onTextFieldValueChange
                    // finds "@Ann" inside "@Ann " and keeps the entry.
                    val label = if (memberId == "__AT_ALL__") "@全体成员" else "@$displayName"
                    atTokenMap = atTokenMap + (key to label)
                }
                atQueryStartPosition = -1
                showAtMemberDialog = false
            }
        )
    }

    // 机器人命令选择弹窗
    if (showBotCommandDialog) {
        // Opened only from the # check, which applies only to public groups. The admin flag uses
        // the same owner and admin test as the @ dialog.
        com.syrilia.chat.groupchat.BotCommandSelectionDialog(
            isAdmin = myRole == V2TIM_GROUP_MEMBER_ROLE_OWNER || myRole == V2TIM_GROUP_MEMBER_ROLE_ADMIN,
            onDismiss = { showBotCommandDialog = false },
            onCommandSelected = { command, hint ->
                if (botCommandQueryStartPosition in 0 until textFieldValue.text.length) {
                    // The '#' at the recorded position is replaced by the command and a space. For
                    // example, "#" with the command "cmd" becomes "cmd " with the cursor at 4.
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
        // The keyword is trimmed before use. Cancelling clears the keyword and the results, and
        // closing by tapping outside keeps them.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showSearchDialog = false },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        val keyword = searchKeyword.trim()
                        if (keyword.isEmpty()) {
                            Toast.makeText(ctx, "请输入关键词", Toast.LENGTH_SHORT).show()
                        } else {
                            // A new search replaces the earlier results. A failure leaves the
                            // earlier results in place and shows a toast, and the button stays
                            // disabled while isSearching is true.
                            scope.launch {
                                isSearching = true
                                try {
                                    // The search runs on the IO dispatcher, and its result is
                                    // assigned back on the scope's own dispatcher.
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
                    // The count and the list appear only when results exist. A search that returns
                    // nothing shows neither.
                    if (searchResults.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "找到 ${searchResults.size} 条结果",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.height(8.dp))
                        // Capping the height at 300dp keeps the dialog from growing with the
                        // number of results.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 300.dp)
                        ) {
                            // A tap selects the result, scrolls the message list to it, then closes
                            // the dialog.
                            SearchResultsContent(searchResultsState, scope, selectedSearchResultIndexState, listState, ctx,
                                reversedMsgsState, showSearchDialogState)(this)
                        }
                    }
                }
            }
        )
    }
}

/**
 * One row of the group message list: a revoke tip, a group or system tip, or the message bubble.
 * The holders it gets are written back by the bubble's taps and long presses.
 */
@Composable
internal fun GroupMessageItem(
    m: V2TIMMessage,
    api: ApiService,
    im: IMClient,
    userCache: MutableMap<String, UserItem>,
    me: MeResp?,
    memberRoleMap: Map<String, Int>,
    remarkManager: RemarkManager,
    scope: CoroutineScope,
    revokedMessages: Map<String, String>,
    revokedSeqs: Map<Long, String>,
    playingMessageId: MutableState<String?>,
    actionUserId: MutableState<String?>,
    actionTitle: MutableState<String?>,
    actionAvatar: MutableState<String?>,
    actionErr: MutableState<String?>,
    textFieldValue: MutableState<TextFieldValue>,
    atTokenMap: MutableState<Map<String, String>>,
    viewingImageUrl: MutableState<String?>,
    showImageViewer: MutableState<Boolean>,
    selectedMessage: MutableState<V2TIMMessage?>,
    showMessageMenu: MutableState<Boolean>,
    voicePlayer: VoicePlayer,
    ctx: Context
) {
    // The revoker's name recorded by msgID, then by seq; otherwise the revoked status history keeps.
    val revoker = m.msgID?.let { revokedMessages[it] } ?: revokedSeqs[m.seq]
    // A recorded revoker wins over the SDK's own revoked status. For example, "Ann" gives "Ann
    // 撤回了一条消息", and if no name is recorded, ImMessageCompat supplies the tip text for messages it
    // marks as revoked.
    val revokedText = revoker?.let { "$it 撤回了一条消息" }
        ?: if (ImMessageCompat.isRevoked(m)) ImMessageCompat.revokeTipText(m) else null
    // The branches are checked in order, so a revoked message shows as a tip even when it carries
    // a tips or custom element.
    when {
        revokedText != null -> Text(
            revokedText, Modifier.fillMaxWidth().padding(vertical = 8.dp), textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
        )
        // Tips and custom elements never reach the bubble. GroupSystemMessage receives name and
        // operator helpers so it can write the tip text.
        m.groupTipsElem != null || m.customElem != null ->
            GroupSystemMessage(m, DisplayNameResolver(userCache, im), TipsOpUserExtractor, api, im, userCache)
        else -> {
            // The sender's backend user (VIP and bot badges) and IM profile are fetched once.
            LaunchedEffect(m.sender) { m.sender?.let { SenderProfileLoader(api, it, userCache, im)(scope) } }
            // The same long-press action serves both text and voice bubbles, and it opens the
            // message menu for the pressed message.
            val onLongPress = MessageLongPressAction(selectedMessage, showMessageMenu)
            val playVoice = VoicePlaybackHandler(voicePlayer, ctx, playingMessageId)
            // Taps write back through the holders: an avatar click fills the member action fields
            // and clears actionErr, and an avatar long click inserts a mention into the input.
            GroupChatMessageBubble(
                message = m, me = me, userCache = userCache, memberRoleMap = memberRoleMap,
                remarkManager = remarkManager, playingMessageId = playingMessageId.value,
                onAvatarClick = { uid, name, avatar ->
                    actionUserId.value = uid
                    actionTitle.value = name
                    actionAvatar.value = avatar
                    actionErr.value = null
                },
                onAvatarLongClick = AtMentionInserter(textFieldValue, atTokenMap),
                onImageClick = ViewImageAction(viewingImageUrl, showImageViewer),
                onMessageLongClick = onLongPress,
                onVoiceClick = { elem, id -> playVoice(elem, id) },
                onVoiceLongClick = onLongPress,
                scope = scope
            )
        }
    }
}

/**
 * The lookup order is: a missing or blank ID gives "未知用户", any ID containing "TIM#SYSTEM" gives
 * "系统", then the backend username, then a non-blank cached IM nickname, and otherwise "未知用户".
 */
internal fun displayName(
    userCache: Map<String, UserItem>,
    im: IMClient,
    userId: String?
): String {
    val id = userId ?: return "未知用户"
    if (id.isBlank()) return "未知用户"
    if (id == "@TIM#SYSTEM" || id.contains("TIM#SYSTEM")) return "系统"
    // A backend entry's username is returned as it is, before the IM profile cache is consulted.
    val fromBackend = userCache[id]?.username
    if (fromBackend != null) return fromBackend
    val p = im.getCachedProfile(id)
    return p?.nickName?.takeIf { it.isNotBlank() } ?: "未知用户"
}

// 缓存里没有该用户名时，先用传入的 nick 兜底，再查 IM 缓存资料
internal fun displayName(
    userCache: Map<String, UserItem>,
    im: IMClient,
    userId: String?,
    nick: String?
): String {
    // The order is backend username, then the passed nick, then the cached IM nickname. For
    // example, if "u2" is not in the cache and the nick is "Bo", the result is "Bo" without an IM
    // lookup.
    val id = userId
    // With no usable ID the function can only use the nick, and a blank nick gives "未知用户".
    if (id.isNullOrBlank()) return nick?.takeIf { it.isNotBlank() } ?: "未知用户"
    if (id == "@TIM#SYSTEM" || id.contains("TIM#SYSTEM")) return "系统"
    val fromBackend = userCache[id]?.username
    if (fromBackend != null) return fromBackend
    nick?.takeIf { it.isNotBlank() }?.let { return it }
    val p = im.getCachedProfile(id)
    return p?.nickName?.takeIf { it.isNotBlank() } ?: "未知用户"
}

/**
 * The order is the tips element's operator member ID, then a getter found by reflection, then
 * fallbackSender. The result is never null, and it is "" when nothing is found and the fallback is
 * null.
 */
internal fun extractTipsOpUserId(
    tips: V2TIMGroupTipsElem,
    fallbackSender: String?
): String {
    val direct = tips.opMember?.userID?.takeIf { it.isNotBlank() }
    if (!direct.isNullOrBlank()) return direct

    // 按几种可能的方法名反射读取操作者 ID（反射容错）
    val fromMethod = runCatching {
        // Only methods with no parameters are considered. The first name that exists is the only
        // one called, so if getOpUser exists but returns a non-String or blank value, getOpUserID
        // and getOperatorID are not tried.
        val m = tips.javaClass.methods.firstOrNull { it.name == "getOpUser" && it.parameterTypes.isEmpty() }
            ?: tips.javaClass.methods.firstOrNull { it.name == "getOpUserID" && it.parameterTypes.isEmpty() }
            ?: tips.javaClass.methods.firstOrNull { it.name == "getOperatorID" && it.parameterTypes.isEmpty() }
        (m?.invoke(tips) as? String)
    }.getOrNull()?.takeIf { it.isNotBlank() }
    if (!fromMethod.isNullOrBlank()) return fromMethod

    // This fallback is reached when the operator member is absent or blank and reflection found
    // nothing usable. Any exception from the reflection step is caught by runCatching and leads
    // here too.
    return fallbackSender.orEmpty()
}
