/*
 * Shows one group's members, sorted by role and then by join time, and runs member actions from
 * dialogs. Page state lives in remembered MutableState holders that several callees share.
 * `loadMembers` fills the group info, the member list and the current user's role. The row content
 * and the set-admin, kick and mute click helpers receive the same holders, including `err`,
 * `loading` and `working`. Each dialog is driven by a nullable state, so setting a value opens the
 * dialog and setting it back to null closes it.
 */
package com.syrilia.chat

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composable for the member list. When `me` is null, no member matches the current user, so
 * `myRole` stays 0 and add-friend is enabled for every member; `userCache` is only handed on to
 * `UserDetailDialog`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupMembersPage(
    api: ApiService,
    im: IMClient,
    groupId: String,
    me: MeResp?,
    userCache: MutableMap<String, UserItem>,
    onBack: () -> Unit,
    onAddMember: () -> Unit,
) {
    // Tied to this composition, so coroutines launched in it, such as add-friend and the dialog
    // actions, are cancelled when the page leaves the screen.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Starts true so the progress bar shows on the first frame, before the effect has launched the
    // load.
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }
    // Replaced as a whole list by `loadMembers`; ordering is applied only when the list is
    // displayed.
    val members = remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    // One flag shared by the row content and all three confirm actions.
    val working = remember { mutableStateOf(false) }
    val groupInfo = remember { mutableStateOf<V2TIMGroupInfo?>(null) }
    // 0 stands for both "not loaded yet" and "current user not found in the member list".
    val myRole = remember { mutableStateOf(0) }
    
    // 保存要设置/取消管理员的成员信息
    val showSetAdminConfirm = remember { mutableStateOf<Pair<GroupMember, Boolean>?>(null) }  // Pair<member, shouldBeAdmin>
    // A non-null member opens the matching confirm dialog below, and null closes it; the same
    // holds for `showMuteConfirm`.
    val showKickConfirm = remember { mutableStateOf<GroupMember?>(null) }
    val showMuteConfirm = remember { mutableStateOf<GroupMember?>(null) }

    // A non-null id opens `MemberActionsDialog`; the three fields after it hold that dialog's
    // title, avatar and error and are set together by a row click.
    val actionUserId = remember { mutableStateOf<String?>(null) }
    val actionTitle = remember { mutableStateOf<String?>(null) }
    val actionAvatar = remember { mutableStateOf<String?>(null) }
    val actionErr = remember { mutableStateOf<String?>(null) }
    // Set only after `actionUserId` is cleared, so the action dialog and the detail dialog are
    // never open at the same time.
    val showUserInfo = remember { mutableStateOf<String?>(null) }

    // Binds all page state into one call, so the effect only has to supply a scope.
    fun load(loadScope: CoroutineScope) = loadMembers(loadScope, loading, err, im, groupId, me, groupInfo, members, myRole)

    // Keyed on groupId, so the list reloads whenever the page is shown for a different group; the
    // load runs in the effect's scope, so a change of group cancels the previous group's load.
    LaunchedEffect(groupId) { load(this) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val count = members.value.size
                    // 确定当前用户的角色
                    val roleText = when (myRole.value) {
                        V2TIM_GROUP_MEMBER_ROLE_OWNER -> "群主"
                        V2TIM_GROUP_MEMBER_ROLE_ADMIN -> "管理员"
                        else -> "普通成员"
                    }
                    Column {
                        Text("群成员 ($count)")
                        // Shown for any non-zero role, so a member with role 200 sees 普通成员; it is
                        // hidden while the role is 0.
                        if (myRole.value != 0) { // 只有管理员或群主才显示角色信息
                            Text(
                                text = "你的角色: $roleText",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                },
                navigationIcon = { TextButton(onClick = onBack) { Text("返回") } },
                actions = {
                    // 只有普通成员和管理员可以添加成员，群主不显示
                    if (myRole.value != V2TIM_GROUP_MEMBER_ROLE_OWNER) {
                        // Hidden only for the owner; while the role is still 0 (not loaded or not
                        // found) the button shows.
                        TextButton(onClick = onAddMember) { Text("加人") }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            // The bar sits above the list, so the previous members stay visible during a reload.
            if (loading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
            }
            // Cleared at the start of every load; the confirm click helpers also receive this
            // holder.
            err.value?.let { Text("错误2：$it", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }

            // The sort inside this block runs again each time the lazy list content recomposes.
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                // 排序优先级：群主(400) > 管理员(300) > 普通成员(200)
                // 同角色内按加入时间降序
                val sortedMembers = members.value.sortedWith(
                    compareByDescending<GroupMember> { 
                        // Ranks roles for sorting: 400 gives 3, 300 gives 2, 200 gives 1, and any
                        // other value gives 0, so unknown roles sink below ordinary members.
                        // Within a rank, newer joinTime comes first. For example, an owner, then
                        // an admin who joined at 200 before one who joined at 100, then ordinary
                        // members.
                        when (it.role) { V2TIM_GROUP_MEMBER_ROLE_OWNER -> 3; V2TIM_GROUP_MEMBER_ROLE_ADMIN -> 2; 200 -> 1; else -> 0 } 
                    }.thenByDescending { it.joinTime }
                )
                // Keying by userId keeps each row's state with its member when the order changes,
                // and LazyColumn requires these keys to be unique.
                items(sortedMembers, key = { it.userId }) { m ->
                    val name = m.nickName?.takeIf { it.isNotBlank() } ?: m.userId
                    // Clicking a row only fills the action state; the dialog itself is composed
                    // after the Scaffold.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clickable { 
                                actionUserId.value = m.userId
                                actionTitle.value = name
                                actionAvatar.value = m.faceUrl
                                // Without this reset, a failed add-friend for one member would
                                // still show when another member is opened.
                                actionErr.value = null
                                // This role name is used only in the log line below.
                                val roleName = when (myRole.value) {
                                    V2TIM_GROUP_MEMBER_ROLE_OWNER -> "群主"
                                    V2TIM_GROUP_MEMBER_ROLE_ADMIN -> "管理员"
                                    else -> "普通成员"
                                }
                                Log.d("GroupMembers", "点击成员: ${m.userId}, 显示按钮: 私聊、加好友、详细资料, myRole: $roleName (值: ${myRole.value}), targetRole: ${m.role}")
                            },
                    ) {
                        // Receives the state holders themselves rather than their values,
                        // including the three confirm-dialog states.
                        GroupMemberRowContent(m, actionUserId, actionTitle, actionAvatar, actionErr, myRole, working,
                            showSetAdminConfirm, showMuteConfirm, showKickConfirm)
                    }
                }
            }
        }
    }

    // Read once into a local, so the dialog callbacks keep a non-null id even after `actionUserId`
    // is cleared.
    val targetUid = actionUserId.value
    if (targetUid != null) {
        // 不能添加自己为好友
        val enableAddFriend = targetUid != me?.im_user_id
        val title = actionTitle.value?.takeIf { it.isNotBlank() } ?: targetUid
        
        // The callbacks are positional and run in this order: open chat, add friend, show details,
        // dismiss. Opening a chat clears the dialog before navigating.
        MemberActionsDialog(
            title,
            actionAvatar.value,
            enableAddFriend,
            actionErr.value,
            { actionUserId.value = null; ChatNavState.openPeer(targetUid) },
            {
                // The dialog stays open during the request, so a failure appears inside it through
                // `actionErr`, while success shows a toast.
                scope.launch {
                    actionErr.value = null
                    try {
                        // The first element of the pair is success and the second an optional
                        // error message.
                        val r = im.addFriend(targetUid)
                        if (r.first) Toast.makeText(ctx, "已发送好友申请", Toast.LENGTH_SHORT).show()
                        else actionErr.value = r.second ?: "添加好友失败"
                    } catch (t: Throwable) {
                        actionErr.value = t.message ?: "添加好友失败"
                    }
                }
            },
            { actionUserId.value = null; showUserInfo.value = targetUid },
            { actionUserId.value = null },
        )
    }

    // The detail dialog is independent of the action dialog and stays until it is dismissed or a
    // chat is started.
    val userInfoUid = showUserInfo.value
    if (userInfoUid != null) {
        UserDetailDialog(
            api = api,
            im = im,
            peerId = userInfoUid,
            userCache = userCache,
            onDismiss = { showUserInfo.value = null },
            onStartChat = { uid ->
                showUserInfo.value = null
                ChatNavState.openPeer(uid)
            },
        )
    }

    // 设置/取消管理员确认框
    val setAdminPair = showSetAdminConfirm.value
    if (setAdminPair != null) {
        // The Boolean is true to grant admin rights and false to remove them; it picks both the
        // wording and the action passed to `SetAdminClick`.
        val (member, shouldBeAdmin) = setAdminPair
        AlertDialog(
            onDismissRequest = { showSetAdminConfirm.value = null },
            title = { 
                Text(if (shouldBeAdmin) "设为管理员" else "取消管理员")
            },
            text = { 
                val name = member.nickName ?: member.userId
                if (shouldBeAdmin) {
                    Text("确定将 $name 设为管理员吗？")
                } else {
                    Text("确定取消 $name 的管理员身份吗？")
                }
            },
            confirmButton = {
                // The dialog closes at once; a failure shows in the page's error line.
                TextButton(
                    onClick = SetAdminClick(scope, showSetAdminConfirm, working, im, groupId, member, shouldBeAdmin,
                        err, loading, me, groupInfo, members, myRole),
                ) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = DismissSetAdminConfirm(showSetAdminConfirm)) { Text("取消") }
            },
        )
    }

    // 移除成员确认框
    val kickMember = showKickConfirm.value
    // A non-null member keeps this dialog open until confirm or cancel resets `showKickConfirm`.
    if (kickMember != null) {
        AlertDialog(
            onDismissRequest = { showKickConfirm.value = null },
            title = { Text("移除成员") },
            text = { 
                val name = kickMember.nickName ?: kickMember.userId
                Text("确定将 $name 移出群聊吗？")
            },
            confirmButton = {
                TextButton(
                    onClick = KickMemberClick(scope, showKickConfirm, working, im, groupId, kickMember,
                        err, loading, me, groupInfo, members, myRole),
                ) { Text("移除") }
            },
            dismissButton = {
                TextButton(onClick = DismissKickConfirm(showKickConfirm)) { Text("取消") }
            },
        )
    }

    // 禁言/解除禁言管理
    val muteMember = showMuteConfirm.value
    if (muteMember != null) {
        // Both values are Unix time in seconds, matching `muteUntil`.
        val currentTime = System.currentTimeMillis() / 1000
        // Decided each time the dialog recomposes. For example, with `muteUntil` 90 seconds ahead
        // the member counts as muted and the remaining time shows as 1分钟.
        val isMuted = muteMember.muteUntil > currentTime
        // This remember sits inside the `if`, so closing the dialog drops the value and each new
        // opening starts again from 0 or 3600.
        val muteSeconds = remember { mutableStateOf(if (isMuted) "0" else "3600") }
        
        AlertDialog(
            onDismissRequest = { showMuteConfirm.value = null },
            title = { 
                Text(if (isMuted) "解除禁言" else "禁言成员")
            },
            text = {
                Column {
                    val name = muteMember.nickName ?: muteMember.userId
                    if (isMuted) {
                        // 如果已禁言，显示解除禁言界面
                        Text("$name 当前处于禁言状态")
                        Spacer(Modifier.height(4.dp))
                        // Integer division truncates. For example, 3599 shows as 59分钟, 7200 as 2小时
                        // and 90000 as 1天.
                        val remainingSeconds = muteMember.muteUntil - currentTime
                        val remainingText = when {
                            remainingSeconds < 60 -> "${remainingSeconds}秒"
                            remainingSeconds < 3600 -> "${remainingSeconds / 60}分钟"
                            remainingSeconds < 86400 -> "${remainingSeconds / 3600}小时"
                            else -> "${remainingSeconds / 86400}天"
                        }
                        Text("剩余禁言时间：$remainingText", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        Text("确定要解除禁言吗？")
                    } else {
                        // 如果未禁言，显示禁言界面
                        Text("确定要禁言 $name 吗？")
                        Spacer(Modifier.height(8.dp))
                        // Any text is accepted here; the value is parsed only when confirm is
                        // pressed.
                        OutlinedTextField(
                            value = muteSeconds.value,
                            onValueChange = { muteSeconds.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("禁言秒数") },
                            singleLine = true,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text("常用：3600=1小时, 86400=1天", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                // Lifting a mute sends 0; input that is not a number mutes for an hour.
                TextButton(
                    onClick = MuteMemberClick(scope, showMuteConfirm, working, isMuted, im, groupId, muteMember,
                        muteSeconds, err, loading, me, groupInfo, members, myRole),
                ) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showMuteConfirm.value = null }) { Text("取消") }
            },
        )
    }
}

/** Reloads group info, members and my role; launches in [scope] and returns at once. */
internal fun loadMembers(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    im: IMClient,
    groupId: String,
    me: MeResp?,
    groupInfo: MutableState<V2TIMGroupInfo?>,
    members: MutableState<List<GroupMember>>,
    myRole: MutableState<Int>,
) {
    // The function returns as soon as the coroutine is launched; results arrive through the state
    // holders.
    scope.launch {
        loading.value = true
        err.value = null
        try {
            // Group info is fetched first, so if that call fails, the members and role keep their
            // previous values.
            groupInfo.value = im.getGroupInfo(groupId)
            // 加载群成员
            // 查询所有成员，不进行过滤
            val allMembers = im.getGroupMembersAll(groupId)
            // 直接使用所有成员列表，不进行过滤
            members.value = allMembers
            
            // 获取当前用户的角色
            myRole.value = members.value.firstOrNull { it.userId == me?.im_user_id }?.role ?: 0
            // This role name exists only for the log line below.
            val roleName = when (myRole.value) {
                V2TIM_GROUP_MEMBER_ROLE_OWNER -> "群主"
                V2TIM_GROUP_MEMBER_ROLE_ADMIN -> "管理员"
                else -> "普通成员"
            }
            Log.d("GroupMembers", "当前用户角色: $roleName (值: ${myRole.value}), im_user_id: ${me?.im_user_id}")
        } catch (e: Throwable) {
            // Rethrowing lets a cancelled load, for example after a group change or after leaving
            // the page, end as cancelled instead of showing as an error.
            if (e is CancellationException) throw e
            // A null message leaves `err` null, so the failure shows no error line.
            err.value = e.message
        } finally {
            // Runs on success, failure and cancellation alike, so the progress bar cannot stay on
            // after this load ends.
            loading.value = false
        }
    }
}
