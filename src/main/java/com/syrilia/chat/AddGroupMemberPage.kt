/*
 * Provides a Compose screen for inviting users into an existing IM group. Its three tabs draw
 * candidates from a server-side user search, the IM friend list and recent one-to-one
 * conversations. AddGroupMemberPage owns the shared state: the set of current member IDs, one
 * working flag, and the error and success messages. It hands each tab callbacks that write to that
 * state. Each tab labels rows whose ID is already in the member set, and for the others opens a
 * confirmation dialog whose confirm action receives the IM client, the group ID and the working
 * callback. Every call of that callback with false makes the page reload the member set.
 */
package com.syrilia.chat

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMConversation
import kotlinx.coroutines.launch

/**
 * Takes the target group ID, the signed-in user's profile and a shared user cache keyed by IM user
 * ID, which the friend and conversation tabs read for names and avatars; onBack is called from the
 * arrow in the top bar.
 */
@Composable
fun AddGroupMemberPage(
    api: ApiService,
    im: IMClient,
    groupId: String,
    me: MeResp,
    userCache: SnapshotStateMap<String, UserItem>,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Index of the selected tab, from 0 to 2, read both by the TabRow and by the when that picks
    // which tab body is composed.
    var tab by remember { mutableStateOf(0) }
    // Pending error text. The error callback given to each tab sets it and clears successMsg, and
    // the toast effect below resets it to null once shown.
    var err by remember { mutableStateOf<String?>(null) }
    // Last success text, shown inline until it is replaced; the success callback clears err, so
    // those callbacks never leave both messages set.
    var successMsg by remember { mutableStateOf<String?>(null) }
    // True while an invite is running; the add buttons in all three tabs are disabled while it is
    // true.
    var working by remember { mutableStateOf(false) }
    // IM user IDs currently in the group; the set stays empty until the first load succeeds.
    var groupMembers by remember { mutableStateOf<Set<String>>(emptySet()) }
    val context = LocalContext.current

    // 每次邀请结束后重新加载群成员，刚邀请的人随之标为已在群中
    var inviteEnds by remember { mutableStateOf(0) }
    // Any call with false bumps inviteEnds, even if working was already false. For example, the
    // counter goes from 0 to 1 after the first invite ends, which restarts the member load keyed
    // on it.
    val onWorkingChange: (Boolean) -> Unit = { working = it; if (!it) inviteEnds++ }

    // 加载群成员列表
    LaunchedEffect(groupId, inviteEnds) {
        try {
            val members = im.getGroupMembersAll(groupId)
            // This set drives the "已在群中" label in every tab. If the load fails, the exception is
            // swallowed and the set stays empty, so every user shows an add button and a duplicate
            // is only caught by the IM error 10007.
            groupMembers = members.map { it.userId }.toSet()
        } catch (_: Exception) {}
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("添加群成员") },
                navigationIcon = { Text("◀", modifier = Modifier.clickable { onBack() }) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Log.d runs on every recomposition while err is set, not only once per message.
            err?.let {
                Log.d("错误:","错误："+err)
                // Keyed on the message text, so the toast shows once per message. Clearing err
                // afterwards removes this block, which lets the same text toast again if it is
                // reported later.
                LaunchedEffect(it) {
                    Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                    err = null
                }
            }
            successMsg?.let {
                Text(text = it, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.primary)
            }
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("搜索用户") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("好友列表") })
                Tab(selected = tab == 2, onClick = { tab = 2 }, text = { Text("会话列表") })
            }
            // Only the selected tab is in the composition. Switching away discards its remembered
            // state, so the query and results are lost and the friend or conversation list loads
            // again on return.
            when (tab) {
                // Each tab gets an error callback that clears the success text and a success
                // callback that clears the error, plus the shared working flag and its setter.
                0 -> SearchAddTab(api, im, groupId, groupMembers, { err = it; successMsg = null }, { successMsg = it; err = null }, working, onWorkingChange)
                1 -> FriendsAddTab(api, im, groupId, groupMembers, userCache, { err = it; successMsg = null }, { successMsg = it; err = null }, working, onWorkingChange)
                2 -> ConversationsAddTab(api, im, groupId, groupMembers, me, userCache, { err = it; successMsg = null }, { successMsg = it; err = null }, working, onWorkingChange)
            }
        }
    }
}

/**
 * Searches users through the API by the typed text and lists them with add buttons. Query, results
 * and dialog target are kept in state holders so the confirm action can reset them directly.
 */
@Composable
private fun SearchAddTab(
    api: ApiService,
    im: IMClient,
    groupId: String,
    groupMembers: Set<String>,
    onError: (String) -> Unit,
    onSuccess: (String) -> Unit,
    working: Boolean,
    onWorkingChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // These values are kept as MutableState holders as well as delegated vars: the vars serve
    // reads and writes in this function, and the holders are passed to InviteConfirmAction and
    // ClearConfirmAction.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val searchResultsState = remember { mutableStateOf<List<UserItem>>(emptyList()) }
    var searchResults by searchResultsState
    var searching by remember { mutableStateOf(false) }
    // A non-null user opens the confirmation dialog; setting it back to null closes it.
    val showConfirmState = remember { mutableStateOf<UserItem?>(null) }
    var showConfirm by showConfirmState

    Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("输入用户名搜索") }
            )
            Spacer(Modifier.width(8.dp))
            // Disabled while a search or an invite is running. A blank or whitespace-only query
            // returns before any request is made.
            Button(
                onClick = {
                    if (query.isBlank()) return@Button
                    scope.launch {
                        searching = true
                        try {
                            val resp = api.searchUsers(query)
                            // Results are replaced even when empty, so a search with no hits
                            // clears the previous list before the error is reported. After an
                            // exception the previous results stay.
                            searchResults = resp.data
                            if (resp.data.isEmpty()) {
                                onError("未找到用户")
                            }
                        } catch (e: Exception) {
                            onError(e.message ?: "搜索失败")
                        } finally {
                            // Runs after both success and failure, so the button is re-enabled and
                            // the progress bar hidden in either case.
                            searching = false
                        }
                    }
                },
                enabled = !searching && !working
            ) {
                Text("搜索")
            }
        }

        if (searching) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        Spacer(Modifier.height(16.dp))

        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
            items(searchResults) { user ->
                val userId = user.im_user_id ?: ""
                // Because of the empty-string fallback for a missing im_user_id, such a row shows
                // no ID and is marked as a member only if the set contains an empty ID.
                val isMember = groupMembers.contains(userId)
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The avatar label falls back to the ID when the username is blank; for
                    // example, username "" with ID "u1" gives "u1".
                    AvatarCircle(user.avatar_url, user.username.ifBlank { userId }, 48.dp)
                    Spacer(Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(user.username)
                        Text(userId, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.width(8.dp))
                    if (isMember) {
                        Text("已在群中", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        // Only stores the chosen user; the invite itself starts from the dialog's
                        // confirm button.
                        TextButton(onClick = { showConfirm = user }, enabled = !working) {
                            Text("添加")
                        }
                    }
                }
            }
        }
    }

    // Placed outside the Column so the dialog overlays the list. Confirming or dismissing closes
    // it at once.
    showConfirm?.let { user ->
        AlertDialog(
            onDismissRequest = ClearConfirmAction(showConfirmState),
            confirmButton = {
                // Success toasts and clears the results and query; a failure (e.g. 10007 when the
                // user is already in the group) goes to onError.
                TextButton(
                    onClick = InviteConfirmAction(onWorkingChange, scope, showConfirmState, user, onError, im, groupId,
                        context, searchResultsState, queryState)
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = ClearConfirmAction(showConfirmState)) { Text("取消") } },
            title = { Text("添加群成员") },
            text = { Text("确定将 ${user.username} 添加到群聊吗？") }
        )
    }
}

/**
 * Lists IM friends by user ID and invites one after confirmation. Names and avatars come from
 * userCache and fall back to the ID when the entry is missing or its username is blank.
 */
@Composable
private fun FriendsAddTab(
    api: ApiService,
    im: IMClient,
    groupId: String,
    groupMembers: Set<String>,
    userCache: SnapshotStateMap<String, UserItem>,
    onError: (String) -> Unit,
    onSuccess: (String) -> Unit,
    working: Boolean,
    onWorkingChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var friends by remember { mutableStateOf<List<String>>(emptyList()) }
    // Starts true so the progress bar is visible on the first frame, before the load effect has
    // run.
    var loading by remember { mutableStateOf(true) }
    // Holds the user ID whose invite is being confirmed; null means no dialog is shown.
    val showConfirm = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time this tab enters the composition. On failure the
    // list stays empty and the error goes to the page.
    LaunchedEffect(Unit) {
        loading = true
        try {
            val profiles = im.getFriendProfiles()
            // Only user IDs are kept. Rows read userCache instead, and because it is a snapshot
            // map, a row recomposes when its entry is added later.
            friends = profiles.map { it.userId }
        } catch (e: Exception) {
            onError(e.message ?: "加载好友列表失败")
        } finally {
            loading = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
        }

        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
            items(friends) { userId ->
                val user = userCache[userId]
                val isMember = groupMembers.contains(userId)
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    AvatarCircle(user?.avatar_url, user?.username?.ifBlank { userId } ?: userId, 48.dp)
                    Spacer(Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(user?.username?.ifBlank { userId } ?: userId)
                        Text(userId, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.width(8.dp))
                    if (isMember) {
                        Text("已在群中", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        // ShowInviteConfirm receives the state holder and this row's ID; the
                        // dialog below opens whenever showConfirm holds a value.
                        TextButton(onClick = ShowInviteConfirm(showConfirm, userId), enabled = !working) {
                            Text("添加")
                        }
                    }
                }
            }
        }
    }

    // The prompt names the cached user, or shows the ID when the cache has no entry for it.
    showConfirm.value?.let { userId ->
        val user = userCache[userId]
        // The confirm button is disabled while working is true, so tapping it again during a
        // running invite does nothing.
        AlertDialog(
            onDismissRequest = DismissInviteConfirm(showConfirm),
            confirmButton = {
                // Success and failure (e.g. 10007 when the user is already in the group) are both
                // reported through the page's callbacks.
                TextButton(
                    onClick = InviteUserClick(scope, userId, showConfirm, im, groupId, userCache,
                        onWorkingChange, onError, onSuccess),
                    enabled = !working
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = DismissInviteConfirm(showConfirm)) { Text("取消") } },
            title = { Text("添加群成员") },
            text = { Text("确定将 ${user?.username ?: userId} 添加到群聊吗？") }
        )
    }
}

/**
 * Offers peers from one-to-one IM conversations as invite candidates. Rows, dialog and invite
 * action follow the friends tab, but the IDs come from the conversation list.
 */
@Composable
private fun ConversationsAddTab(
    api: ApiService,
    im: IMClient,
    groupId: String,
    groupMembers: Set<String>,
    me: MeResp,
    userCache: SnapshotStateMap<String, UserItem>,
    onError: (String) -> Unit,
    onSuccess: (String) -> Unit,
    working: Boolean,
    onWorkingChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Pairs of a user ID and an empty string; rows destructure each pair and ignore the second
    // value.
    var conversations by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    val showConfirm = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        loading = true
        try {
            // Takes the third value of the triple returned by a single call with 0L and 100. No
            // further pages are requested, so only what that call returns is listed.
            val convs = im.getConversationList(0L, 100).third
            // Keeps only one-to-one conversations and drops those whose userID is null or blank,
            // so a group conversation or a peer with an empty ID never appears.
            conversations = convs.filter { it.type == V2TIMConversation.V2TIM_C2C }
                .mapNotNull { conv -> conv.userID?.takeIf { it.isNotBlank() }?.let { it to "" } }
        } catch (e: Exception) {
            onError(e.message ?: "加载会话列表失败")
        } finally {
            loading = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
        }

        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
            // The list can include people already in the group; they get the member label instead
            // of an add button.
            items(conversations) { (userId, _) ->
                val user = userCache[userId]
                val isMember = groupMembers.contains(userId)
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    AvatarCircle(user?.avatar_url, user?.username?.ifBlank { userId } ?: userId, 48.dp)
                    Spacer(Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(user?.username?.ifBlank { userId } ?: userId)
                        Text(userId, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.width(8.dp))
                    if (isMember) {
                        Text("已在群中", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        TextButton(onClick = ShowInviteConfirm(showConfirm, userId), enabled = !working) {
                            Text("添加")
                        }
                    }
                }
            }
        }
    }

    // Same confirm flow as the friends tab: the held ID selects the dialog target, and a null
    // value closes the dialog.
    showConfirm.value?.let { userId ->
        val user = userCache[userId]
        AlertDialog(
            onDismissRequest = DismissInviteConfirm(showConfirm),
            confirmButton = {
                // Success and failure (e.g. 10007 when the user is already in the group) are both
                // reported through the page's callbacks.
                TextButton(
                    onClick = InviteUserClick(scope, userId, showConfirm, im, groupId, userCache,
                        onWorkingChange, onError, onSuccess),
                    enabled = !working
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = DismissInviteConfirm(showConfirm)) { Text("取消") } },
            title = { Text("添加群成员") },
            text = { Text("确定将 ${user?.username ?: userId} 添加到群聊吗？") }
        )
    }
}
