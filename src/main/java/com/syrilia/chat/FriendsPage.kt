/*
 * Shows the signed-in user's IM friends as a list grouped by initial letter, with search, add and
 * delete. FriendsPage holds the Compose state and hands loadFriends setter lambdas, so loads run
 * in coroutines and write results back into that state. loadFriends fetches IM profiles and looks
 * up backend users in userCache. It then builds FriendUi rows with a display name and sort key,
 * and the rows go through filterFriends before the LazyColumn renders them. A change to
 * IMClient.profileTick, a successful delete and a successful add each start a new load.
 */
package com.syrilia.chat

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.RemarkManager
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import com.syrilia.chat.im.ImUserProfile
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

@Composable
fun FriendsPage(
        api: ApiService,
        im: IMClient,
        userCache: Map<String, UserItem>,
        remarkManager: RemarkManager?,
        onOpenChat: (String) -> Unit
) {
    // Captured once per composition so the delete failure toast below has a Context to show in.
    val ctx = LocalContext.current
    // Coroutines launched here are tied to FriendsPage's place in the composition and are
    // cancelled when it leaves, including reloads started from delete and add.
    val scope = rememberCoroutineScope()

    // 好友列表相关状态
    var friendList by remember { mutableStateOf<List<FriendUi>>(emptyList()) }
    // The list the LazyColumn and the index bar both read; friendList keeps the unfiltered rows so
    // a new search can refilter without reloading.
    var filteredFriendList by remember { mutableStateOf<List<FriendUi>>(emptyList()) }
    // Starts true so the progress bar shows before the first load reports back.
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }

    // 错误状态
    val addErr = remember { mutableStateOf<String?>(null) }
    // Set on a failed delete; while non-null the delete error dialog at the end of the page is
    // shown.
    var deleteErr by remember { mutableStateOf<String?>(null) }

    // UI 控制状态
    var showAdd by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // Hiding the search bar leaves search unchanged, so an active filter still applies while the
    // bar is closed.
    var showSearch by remember { mutableStateOf(false) }
    // A loaded list is shown filtered by the search text current when it arrives.
    fun showFiltered(list: List<FriendUi>) = filterFriends(list, search) { filteredFriendList = it }

    // 用户信息是否已缓存
    var userInfoCached by remember { mutableStateOf(false) }

    // 订阅 IMClient profileTick
    val profileTick by im.profileTick.collectAsState()

    // 列表滚动状态
    val listState = rememberLazyListState()

    // 加载好友列表
    LaunchedEffect(Unit) {
        // Uses the page scope rather than the effect's own scope, so a later profileTick change
        // does not cancel this load.
        loadFriends(
                scope,
                im,
                userCache,
                api,
                { loading = it },
                { err = it },
                { userInfoCached },
                { userInfoCached = it },
                remarkManager,
                { friendList = it },
                ::showFiltered
        )
    }

    // 当 profileTick 变化时重新加载
    LaunchedEffect(profileTick) {
        // Each new profileTick value triggers a fresh load, so profile changes pushed by IMClient
        // show up in names and avatars. The load runs in this effect's scope, so a newer tick
        // cancels an older load before it can overwrite the list.
        loadFriends(
                this,
                im,
                userCache,
                api,
                { loading = it },
                { err = it },
                { userInfoCached },
                { userInfoCached = it },
                remarkManager,
                { friendList = it },
                ::showFiltered
        )
    }

    // 过滤好友列表
    LaunchedEffect(search) { filterFriends(friendList, search) { filteredFriendList = it } }

    // The outer Box lets the alphabet index bar sit on top of the list at the right edge.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
            // 标题栏
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                        "好友",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge
                )

                // 搜索按钮
                IconButton(onClick = { showSearch = !showSearch }) { Icon(Icons.Default.Search, "搜索") }

                // 添加好友按钮
                IconButton(onClick = { showAdd = true }) { Icon(Icons.Default.Add, "添加") }
            }

            // 搜索栏
            if (showSearch) {
                OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        placeholder = { Text("搜索好友") },
                        singleLine = true
                )
            }

            // The progress bar appears under the header while loading is true, and loadFriends
            // clears the flag in its finally block.
            Spacer(Modifier.height(2.dp))
            if (loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            // 好友列表
            Box(modifier = Modifier.fillMaxSize()) {
                // Rows are emitted group by group: one header item, then that group's friends,
                // which is the layout the index bar's offset count assumes.
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                    // groupBy keeps first-seen order, and the filtered list stays in sortKey
                    // order, so groups come out sorted; "#" sorts before "A" because '#' has a
                    // lower code.
                    val groupedFriends = filteredFriendList.groupBy { it.sortKey }

                    groupedFriends.forEach { (letter, friends) ->
                        item(key = "header_$letter") {
                            Text(
                                    letter,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    style = MaterialTheme.typography.titleSmall
                            )
                        }

                        // LazyColumn keys must be unique, so this relies on each userId appearing
                        // at most once in the list.
                        items(friends, key = { it.profile.userId }) { friend ->
                            FriendItem(
                                    friend = friend,
                                    onOpenChat = { onOpenChat(friend.profile.userId) },
                                    onDelete = {
                                        scope.launch {
                                            try {
                                                // The result's first flag signals success, and
                                                // second carries the error text used when it fails.
                                                val r = im.deleteFriend(friend.profile.userId)
                                                // A failed result is turned into an exception so it
                                                // shares the catch path with thrown errors, falling
                                                // back to the generic text when no message is given.
                                                if (!r.first) throw Exception(r.second ?: "删除失败")
                                                deleteErr = null
                                                // After a successful delete the whole list is
                                                // reloaded from IM instead of removing the row
                                                // locally.
                                                loadFriends(
                                                        scope,
                                                        im,
                                                        userCache,
                                                        api,
                                                        { loading = it },
                                                        { err = it },
                                                        { userInfoCached },
                                                        { userInfoCached = it },
                                                        remarkManager,
                                                        { friendList = it },
                                                        ::showFiltered
                                                )
                                            } catch (e: Exception) {
                                                // Failure is reported twice, once as a short toast
                                                // and once in the delete error dialog, which stays
                                                // until dismissed.
                                                deleteErr = e.message
                                                android.widget.Toast.makeText(
                                                                ctx,
                                                                e.message,
                                                                android.widget.Toast.LENGTH_SHORT
                                                        )
                                                        .show()
                                            }
                                        }
                                    }
                            )
                        }
                    }
                }

                // 右侧索引栏
                AlphabetIndexBar(
                        modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp),
                        onLetterClick = { letter ->
                            scope.launch {
                                // 计算该字母分组标题在列表中的位置
                                var index = 0
                                // Each group takes one header slot plus one slot per friend, so a
                                // header's index is the sum of the earlier groups' sizes plus
                                // their headers. With A holding 2 friends and B holding 3, A's
                                // header is at 0 and B's at 0 + 2 + 1 = 3. A letter with no group
                                // leaves the list where it is.
                                for ((key, friends) in filteredFriendList.groupBy { it.sortKey }) {
                                    if (key == letter) {
                                        listState.scrollToItem(index)
                                        break
                                    }
                                    index += friends.size + 1
                                }
                            }
                        }
                )
            }
        }
    }

    // 添加好友对话框
    if (showAdd) {
        // The full friendList is passed, not the filtered one, so the dialog marks every existing
        // friend, whatever the current search.
        AddFriendDialog(
                api = api,
                friendList = friendList.map { it.profile },
                onDismiss = { showAdd = false },
                onAdd = { user ->
                    scope.launch {
                        try {
                            // Toasts the outcome and keeps the IM error in addErr.
                            addFriendAndNotify(im, user.im_user_id ?: "", ctx, addErr)
                            // A non-null addErr after the call means the add failed, so the dialog
                            // stays open and no reload happens.
                            if (addErr.value != null) return@launch
                            showAdd = false
                            // Clearing the flag makes the next load take the fetch branch, though
                            // inside it only friends missing from userCache are fetched.
                            userInfoCached = false
                            loadFriends(
                                    scope,
                                    im,
                                    userCache,
                                    api,
                                    { loading = it },
                                    { err = it },
                                    { userInfoCached },
                                    { userInfoCached = it },
                                    remarkManager,
                                    { friendList = it },
                                    ::showFiltered
                            )
                        } catch (e: Exception) {
                            // A null message falls back to the generic text, so the error dialog
                            // still shows.
                            addErr.value = e.message ?: "添加失败"
                        }
                    }
                }
        )
    }

    // 错误对话框
    addErr.value?.let { msg ->
        AlertDialog(
                onDismissRequest = { addErr.value = null },
                confirmButton = { TextButton(onClick = { addErr.value = null }) { Text("确定") } },
                title = { Text("添加好友失败") },
                text = { Text(msg) }
        )
    }

    // Shown after a failed delete in addition to the toast; dismissing or confirming clears
    // deleteErr and hides it.
    deleteErr?.let { msg ->
        AlertDialog(
                onDismissRequest = { deleteErr = null },
                confirmButton = { TextButton(onClick = { deleteErr = null }) { Text("确定") } },
                title = { Text("删除失败") },
                text = { Text(msg) }
        )
    }
}

// ==================== 好友列表管理 ====================

/**
 * 加载好友列表
 */
private fun loadFriends(
        scope: CoroutineScope,
        im: IMClient,
        userCache: Map<String, UserItem>,
        api: ApiService,
        setLoading: (Boolean) -> Unit,
        setErr: (String?) -> Unit,
        isUserInfoCached: () -> Boolean,
        setUserInfoCached: (Boolean) -> Unit,
        remarkManager: RemarkManager?,
        setFriendList: (List<FriendUi>) -> Unit,
        setFilteredFriendList: (List<FriendUi>) -> Unit
) {
    // Returns at once; all the work happens in the launched coroutine, and results arrive only
    // through the setter lambdas.
    scope.launch {
        setLoading(true)
        // Clears the previous error before each attempt so a success leaves err null.
        setErr(null)

        try {
            val friends: List<ImUserProfile> = im.getFriendProfiles()

            // 只在首次或有新好友时才获取用户信息
            val needFetchUsers = !isUserInfoCached() || friends.any { f -> userCache[f.userId] == null }

            if (needFetchUsers) {
                Log.d("FriendsPage", "加载用户信息（首次或有新好友）")
                friends.forEach { f ->
                    if (userCache[f.userId] == null) {
                        // Called only for friends without a cache entry, one at a time in friend
                        // order; the mapping below reads userCache again, so any entry present by
                        // then is used.
                        ensureBackendUser(api, f.userId, userCache)
                    }
                }
                setUserInfoCached(true)
            } else {
                Log.d("FriendsPage", "使用缓存的用户信息")
            }

            // 构建好友卡片数据
            val friendUis = friends
                    .map { f ->
                        val backendUser = userCache[f.userId]
                        // With no remarkManager the remark is null and the name falls through to
                        // the IM nickname and later choices.
                        val remark = remarkManager?.getRemark(f.userId)

                        // The remark is kept separately on the row, so FriendItem can tell a
                        // remark-based name from the others.
                        val displayName = getDisplayName(f, backendUser, remark)

                        // The sort key is derived from the final display name, so a remark decides
                        // which letter group a friend lands in.
                        val sortKey = getPinyinInitial(displayName)

                        // 优先使用 IM 返回的头像，如果没有则使用后台用户的头像
                        val avatarUrl =
                                if (!f.faceUrl.isNullOrBlank()) f.faceUrl else backendUser?.avatar_url

                        FriendUi(
                                profile = f,
                                backend = backendUser,
                                remark = remark,
                                displayName = displayName,
                                sortKey = sortKey,
                                avatar = avatarUrl
                        )
                    }
                    .sortedBy { it.sortKey }

            // FriendsPage's setter filters the new full list by the current search text.
            setFriendList(friendUis)
            setFilteredFriendList(friendUis)
        } catch (e: Exception) {
            // Cancellation is rethrown so a load cancelled by a newer profileTick does not surface
            // as an error; the finally block still runs and clears loading.
            if (e is CancellationException) throw e
            setErr(e.message)
        } finally {
            setLoading(false)
        }
    }
}

/**
 * 过滤好友列表
 */
private fun filterFriends(
        friendList: List<FriendUi>,
        query: String,
        setFilteredFriendList: (List<FriendUi>) -> Unit
) {
    // A blank query, including spaces only, returns the list unchanged; any other query keeps rows
    // whose display name, userId or backend username contains it, ignoring case.
    val filtered =
            if (query.isBlank()) {
                friendList
            } else {
                friendList.filter { friend ->
                    friend.displayName.contains(query, ignoreCase = true) ||
                            friend.profile.userId.contains(query, ignoreCase = true) ||
                            friend.backend?.username?.contains(query, ignoreCase = true) == true
                }
            }
    setFilteredFriendList(filtered)
}

/**
 * 按优先级获取显示名称：远程备注 > 有效IM昵称（非空、非userId、非app_前缀） > 后台用户名 > userId
 */
private fun getDisplayName(
        profile: ImUserProfile,
        backendUser: UserItem?,
        remark: String?
): String {
    // Blank remarks count as absent, so a remark of " " falls through to the nickname.
    if (!remark.isNullOrBlank()) return remark
    val imNick = profile.nickName?.trim()
    // The nickname is trimmed before the checks, so " app_x " becomes "app_x" and is rejected by
    // the prefix test.
    if (!imNick.isNullOrBlank() && imNick != profile.userId && !imNick.startsWith("app_"))
            return imNick
    // The isNullOrBlank check above guarantees backendUser and its username are non-null when the
    // !! runs.
    if (!backendUser?.username.isNullOrBlank()) return backendUser!!.username
    return profile.userId
}

/**
 * 获取分组首字母
 */
private fun getPinyinInitial(name: String): String {
    // An empty name, which getDisplayName returns only when the userId itself is empty, goes in
    // the "#" group.
    if (name.isEmpty()) return "#"

    val firstChar = name[0]
    when {
        firstChar in 'A'..'Z' -> return firstChar.toString()
        firstChar in 'a'..'z' -> return firstChar.uppercaseChar().toString()
        // isDigit accepts any Unicode digit, not just ASCII 0 to 9, so "7up" and names starting
        // with other digit characters both go to "#".
        firstChar.isDigit() -> return "#"
        else -> {
            // Letters outside ASCII, such as accented Latin or full-width forms, miss this range
            // and go to "#".
            if (firstChar in '\u4e00'..'\u9fa5') {
                // 中文字符按 Unicode 区间每 500 个字粗略映射到一个字母（并非真实拼音）
                val group = (firstChar.code - 0x4E00) / 500
                // The group is the offset from U+4E00 divided by 500, wrapped modulo 26. U+4E00 +
                // 1200 gives group 2, "C", and U+4E00 + 13000 gives group 26, which wraps to "A".
                // The last code U+9FA5 is offset 20901, group 41, and 41 % 26 = 15 gives "P".
                return (group % 26 + 'A'.code).toChar().toString()
            } else {
                return "#"
            }
        }
    }
}

// ==================== 组件函数 ====================

/**
 * 好友项组件
 */
@Composable
private fun FriendItem(
        friend: FriendUi,
        onOpenChat: () -> Unit,
        onDelete: () -> Unit
) {
    // Tapping anywhere on the card opens the chat, except the delete button, which handles its own
    // click.
    Card(
            onClick = onOpenChat,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 1.dp)
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(friend.avatar, friend.displayName, 44.dp)
            Spacer(Modifier.width(10.dp))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                        friend.displayName,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium
                )

                // 有备注时显示原昵称
                if (!friend.remark.isNullOrBlank()) {
                    // Shows the name that would appear without the remark, by getDisplayName's
                    // rules: a trimmed IM nickname that is not the userId and lacks the "app_"
                    // prefix, then a non-blank backend username, then the userId.
                    val originalName =
                            when {
                                !friend.profile.nickName.isNullOrBlank() &&
                                        friend.profile.nickName.trim() != friend.profile.userId &&
                                        !friend.profile.nickName.trim().startsWith("app_") ->
                                        friend.profile.nickName.trim()
                                // The null check on the left guarantees backend and username are
                                // non-null when the !! runs.
                                !friend.backend?.username.isNullOrBlank() -> friend.backend!!.username
                                else -> friend.profile.userId
                            }

                    Text(
                            text = "昵称：${originalName}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // Without a remark the subtitle is this fixed label rather than any status
                    // from IM.
                    Text(
                            text = "在线聊天",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // 删除按钮
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = "删除好友")
            }
        }
    }
}

/**
 * Shows a fixed column of letters and calls onLetterClick with the tapped one; it does not check
 * whether any friend is in that group.
 */
@Composable
private fun AlphabetIndexBar(
        modifier: Modifier = Modifier,
        onLetterClick: (String) -> Unit
) {
    // These 27 labels, A to Z then "#", are exactly the values getPinyinInitial can return, so
    // every group has a label to tap.
    val letters = listOf(
            "A",
            "B",
            "C",
            "D",
            "E",
            "F",
            "G",
            "H",
            "I",
            "J",
            "K",
            "L",
            "M",
            "N",
            "O",
            "P",
            "Q",
            "R",
            "S",
            "T",
            "U",
            "V",
            "W",
            "X",
            "Y",
            "Z",
            "#"
    )
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Each label is a fixed 20dp square, so the bar is 540dp tall whatever the screen size.
        letters.forEach { letter ->
            Box(
                    modifier =
                            Modifier.size(20.dp).clickable { onLetterClick(letter) },
                    contentAlignment = Alignment.Center
            ) { Text(letter, color = MaterialTheme.colorScheme.primary, fontSize = 10.sp, textAlign = TextAlign.Center) }
        }
    }
}

/**
 * 添加好友对话框
 */
@Composable
private fun AddFriendDialog(
        api: ApiService,
        friendList: List<ImUserProfile>,
        onDismiss: () -> Unit,
        onAdd: (UserItem) -> Unit
) {
    // Local to the dialog, so a running search is cancelled when the dialog closes.
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var searching by remember { mutableStateOf(false) }
    var users by remember { mutableStateOf<List<UserItem>>(emptyList()) }

    // 好友 ID 集合
    val friendIdSet = remember(friendList) { friendList.map { it.userId }.toSet() }

    AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
            title = { Text("添加好友") },
            text = {
                Column {
                    OutlinedTextField(
                            value = q,
                            onValueChange = { q = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("搜索用户名或 ID") }
                    )
                    Spacer(Modifier.height(8.dp))
                    // The button stays disabled while a search runs or the query is blank, so only
                    // one search is in flight from this dialog.
                    Button(
                            onClick = {
                                searching = true
                                err = null
                                scope.launch {
                                    try {
                                        // The server search is filtered again on the client. The
                                        // query is trimmed, and matching is a case-insensitive
                                        // substring test on username or trimmed IM id.
                                        val resp = api.searchUsers(q.trim())
                                        // A nonzero response code is treated as failure, and its
                                        // msg becomes the error text.
                                        if (resp.code != 0) throw Exception(resp.msg)
                                        // Missing data is treated as no results and ends in the
                                        // "not found" message.
                                        val all: List<UserItem> = resp.data ?: emptyList()
                                        val filtered =
                                                all.filter {
                                                    it.username.contains(
                                                            q.trim(),
                                                            ignoreCase = true
                                                    ) ||
                                                            it.im_user_id.orEmpty().trim().contains(
                                                                    q.trim(),
                                                                    ignoreCase = true
                                                            )
                                                }
                                        // Results replace the previous list, so an empty result
                                        // also clears rows from an earlier search.
                                        users = filtered
                                        if (filtered.isEmpty()) {
                                            err = "未找到用户"
                                        }
                                    } catch (e: Exception) {
                                        // An error leaves the previous results in place, because
                                        // users is set only on success.
                                        err = e.message
                                    } finally {
                                        // Runs on success and on failure, so the button is enabled
                                        // again either way.
                                        searching = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !searching && q.isNotBlank()
                    ) { Text(if (searching) "搜索中..." else "搜索") }

                    err?.let { msg ->
                        Spacer(Modifier.height(8.dp))
                        Text(msg, color = MaterialTheme.colorScheme.error)
                    }

                    Spacer(Modifier.height(8.dp))
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        items(users) { u ->
                            val isAlreadyFriend = friendIdSet.contains(u.im_user_id)
                            // Existing friends are disabled here, and the onClick guard checks the
                            // same flag again before calling onAdd.
                            TextButton(
                                    onClick = { if (!isAlreadyFriend) onAdd(u) },
                                    enabled = !isAlreadyFriend
                            ) {
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    // Only the username is shown; the IM id used for matching does
                                    // not appear.
                                    Text(u.username)
                                }
                            }
                        }
                    }
                }
            }
    )
}
