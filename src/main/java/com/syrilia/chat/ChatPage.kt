package com.syrilia.chat

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.RemarkManager
import com.syrilia.chat.data.TokenStore
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient

/**
 * 顶部子 Tab（私聊/好友/群聊）+ 内部 stack 导航。
 * 可通过 ChatNavState 选中子 Tab，或直接打开私聊/群聊详情页。
 */
@Composable
fun ChatPage(api: ApiService, im: IMClient, me: MeResp) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val userCache = remember { mutableStateMapOf<String, UserItem>() }
    val remarkManager = remember { RemarkManager(ctx, api) }
    val tokenStore = remember { TokenStore(ctx) }

    var tab by remember { mutableStateOf(0) } // 0=私聊 1=好友 2=群聊
    val openSubTab by ChatNavState.chatSubTab.collectAsState()
    val openPeerId by ChatNavState.openPeerId.collectAsState()
    val openGroupId by ChatNavState.openGroupId.collectAsState()

    // 沉浸式状态：进入私聊/群聊详情、群成员、添加群成员、Bot 管理、排麦管理、系统通知、帖子详情时隐藏子 Tab 栏，
    // 并同步到 ChatNavState。
    var peer by remember { mutableStateOf<String?>(null) }
    var group by remember { mutableStateOf<String?>(null) }
    var showGroupMembers by remember { mutableStateOf<String?>(null) } // groupId
    var showAddGroupMember by remember { mutableStateOf<String?>(null) } // groupId
    var showBotManagement by remember { mutableStateOf<Pair<String, String>?>(null) } // groupId, groupName
    var showQueueManagement by remember { mutableStateOf<String?>(null) } // url
    var showSystemNotification by remember { mutableStateOf(false) }
    var postDetailFromNotification by remember { mutableStateOf<String?>(null) }
    var userDetailFromNotification by remember { mutableStateOf<String?>(null) }
    // userDetailFromNotification is left out because it is drawn as a dialog over the conversation
    // list, so the sub-tab bar stays visible beneath it.
    val inImmersive = peer != null || group != null || showGroupMembers != null
        || showAddGroupMember != null || showBotManagement != null || showQueueManagement != null
        || showSystemNotification || postDetailFromNotification != null
    // Mirrors every change of inImmersive into ChatNavState so the outer UI can hide its own
    // chrome too.
    LaunchedEffect(inImmersive) { ChatNavState.setImmersive(inImmersive) }
    // Clears the flag when this page leaves composition, so the outer UI is not left in immersive
    // mode after switching away.
    DisposableEffect(Unit) { onDispose { ChatNavState.setImmersive(false) } }

    // Only 0, 1 and 2 are acted on and consumed; any other value is ignored and stays in
    // ChatNavState.
    LaunchedEffect(openSubTab) {
        val st = openSubTab ?: return@LaunchedEffect
        when (st) {
            0, 1, 2 -> {
                tab = st
                showSystemNotification = false
                postDetailFromNotification = null
                userDetailFromNotification = null
                peer = null
                group = null
                showGroupMembers = null
                showAddGroupMember = null
                showBotManagement = null
                showQueueManagement = null
                ChatNavState.consumeChatSubTab()
            }
        }
    }
    // An external request to open a private chat forces tab 0 and closes the pages drawn above it
    // there, because ChatDetail is only drawn under tab 0.
    LaunchedEffect(openPeerId) {
        val pid = openPeerId ?: return@LaunchedEffect
        tab = 0
        showSystemNotification = false
        postDetailFromNotification = null
        userDetailFromNotification = null
        group = null
        showGroupMembers = null
        showAddGroupMember = null
        showBotManagement = null
        showQueueManagement = null
        // Uses the value returned by consumePeer, falling back to the collected id if it returns
        // null.
        peer = ChatNavState.consumePeer() ?: pid
    }
    // An external group request switches to tab 2, which draws GroupChatDetail without needing the
    // conversation list.
    LaunchedEffect(openGroupId) {
        val gid = openGroupId ?: return@LaunchedEffect
        tab = 2
        peer = null
        showGroupMembers = null
        showAddGroupMember = null
        showBotManagement = null
        showQueueManagement = null
        group = ChatNavState.consumeGroup() ?: gid
    }

    // Enabled only while there is a layer to close or a non-default tab; on tab 0 with nothing
    // open, back falls through to the system.
    BackHandler(
        peer != null || group != null || showGroupMembers != null || showAddGroupMember != null
            || showBotManagement != null || showQueueManagement != null || showSystemNotification
            || postDetailFromNotification != null || userDetailFromNotification != null || tab != 0
    ) {
        // Layers close innermost first, in the same priority order the tab 0 branch uses for
        // drawing, so one press removes exactly the visible page.
        when {
            userDetailFromNotification != null -> userDetailFromNotification = null
            postDetailFromNotification != null -> postDetailFromNotification = null
            showSystemNotification -> showSystemNotification = false
            showQueueManagement != null -> showQueueManagement = null
            showBotManagement != null -> showBotManagement = null
            showAddGroupMember != null -> showAddGroupMember = null
            showGroupMembers != null -> showGroupMembers = null
            peer != null -> peer = null
            group != null -> group = null
            // The last step returns to the private-chat tab before back is released.
            tab != 0 -> tab = 0
        }
    }

    val c2cUnread by im.c2cUnreadCount.collectAsState()
    val groupUnread by im.groupUnreadCount.collectAsState()
    // The dot on the private-chat tab reflects private and group unread counts together.
    val totalUnread = c2cUnread + groupUnread

    Column(Modifier.fillMaxSize()) {
        if (!inImmersive) {
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("私聊", maxLines = 1)
                        if (totalUnread > 0) {
                            Box(
                                modifier = Modifier
                                    .padding(start = 2.dp)
                                    .size(8.dp)
                                    .background(MaterialTheme.colorScheme.error, CircleShape),
                            )
                        }
                    }
                }
                Tab(selected = tab == 1, onClick = { tab = 1 }) { Text("好友") }
                Tab(selected = tab == 2, onClick = { tab = 2 }) { Text("群聊") }
            }
        }

        // Private and group chats can be open from either tab, so both branches handle the group
        // overlay pages in the same priority.
        when (tab) {
            0 -> {
                val pd = postDetailFromNotification
                if (pd != null) {
                    PostDetailPage(api, im, pd, me, { postDetailFromNotification = null })
                } else if (showSystemNotification) {
                    SystemNotificationPage(
                        im = im,
                        onBack = { showSystemNotification = false },
                        onOpenPostDetail = { postId ->
                            showSystemNotification = false
                            postDetailFromNotification = postId
                        },
                        onOpenUserProfile = { userId ->
                            showSystemNotification = false
                            userDetailFromNotification = userId
                        },
                    )
                } else if (showQueueManagement != null) {
                    SimpleWebViewPage(url = showQueueManagement!!, title = "排麦管理",
                        onBack = { showQueueManagement = null })
                } else if (showBotManagement != null) {
                    val (gid, gname) = showBotManagement!!
                    BotManagementPage(groupId = gid, groupName = gname, tokenStore = tokenStore,
                        onBack = { showBotManagement = null })
                } else if (showAddGroupMember != null) {
                    AddGroupMemberPage(api, im, showAddGroupMember!!, me, userCache,
                        { showAddGroupMember = null })
                } else if (showGroupMembers != null) {
                    GroupMembersPage(api, im, showGroupMembers!!, me, userCache,
                        { showGroupMembers = null }, { showAddGroupMember = showGroupMembers })
                } else if (peer != null) {
                    ChatDetail(api, im, peer!!, me, userCache, { peer = null }, remarkManager)
                } else if (group != null) {
                    val gid = group!!
                    GroupChatDetail(api, im, gid, me, userCache, remarkManager, tokenStore,
                        { group = null }, { showGroupMembers = group },
                        onShowBotManagement = { g, n -> showBotManagement = Pair(g, n) },
                        onShowQueueManagement = { url -> showQueueManagement = url })
                } else {
                    ConversationList(api, im, me, userCache,
                        onOpenC2c = { p -> group = null; peer = p },
                        onOpenGroup = { g -> peer = null; group = g },
                        remarkManager,
                        onShowSystemNotification = { showSystemNotification = true })
                    userDetailFromNotification?.let { uid ->
                        UserDetailDialog(
                            api = api,
                            im = im,
                            peerId = uid,
                            userCache = userCache,
                            onDismiss = { userDetailFromNotification = null },
                            remarkManager = remarkManager,
                            onStartChat = { otherId ->
                                userDetailFromNotification = null
                                peer = otherId
                            },
                        )
                    }
                }
            }
            // A friend picked here switches to tab 0, since only that branch draws ChatDetail.
            1 -> FriendsPage(api, im, userCache, remarkManager) { p -> tab = 0; peer = p }
            2 -> {
                if (showQueueManagement != null) {
                    SimpleWebViewPage(url = showQueueManagement!!, title = "排麦管理",
                        onBack = { showQueueManagement = null })
                } else if (showBotManagement != null) {
                    val (gid, gname) = showBotManagement!!
                    BotManagementPage(groupId = gid, groupName = gname, tokenStore = tokenStore,
                        onBack = { showBotManagement = null })
                } else if (showAddGroupMember != null) {
                    AddGroupMemberPage(api, im, showAddGroupMember!!, me, userCache,
                        { showAddGroupMember = null })
                } else if (showGroupMembers != null) {
                    GroupMembersPage(api, im, showGroupMembers!!, me, userCache,
                        { showGroupMembers = null }, { showAddGroupMember = showGroupMembers })
                } else if (group == null) {
                    GroupsPage(api, im) { g -> peer = null; group = g }
                } else {
                    val gid = group!!
                    GroupChatDetail(api, im, gid, me, userCache, remarkManager, tokenStore,
                        { group = null }, { showGroupMembers = group },
                        onShowBotManagement = { g, n -> showBotManagement = Pair(g, n) },
                        onShowQueueManagement = { url -> showQueueManagement = url })
                }
            }
        }
    }
}
