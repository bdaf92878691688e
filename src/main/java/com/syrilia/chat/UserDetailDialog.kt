/*
 * Shows one user's profile in a dialog: it loads the IM profile, backend account data, the remark
 * and the follow status for a peer, then renders them with actions. UserDetailDialog owns every
 * state holder, and one launched effect fills them in a fixed order. UserDetailDialogContent reads
 * and writes those same holders. The VIP and basic info sections turn fields of the backend
 * UserItem into rows through InfoRow. Remark editing is a second AlertDialog, shown when the
 * content sets showRemarkDialog; it writes through RemarkManager and then rereads the remark that
 * serves as the title.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.CardMembership
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Female
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Male
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.RemarkManager
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import com.syrilia.chat.im.ImUserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Dialog entry point. It seeds the profile and backend state from the IM cache and userCache, so a
 * cached user shows before any network call finishes.
 */
@Composable
fun UserDetailDialog(
    api: ApiService,
    im: IMClient,
    peerId: String,
    userCache: MutableMap<String, UserItem>,
    onDismiss: () -> Unit,
    /** 备注管理器 */
    remarkManager: RemarkManager? = null,
    /** 发起私聊的回调 */
    onStartChat: ((conversationId: String) -> Unit)? = null
) {
    // Main: the follow and remark results are toasted after network and IO calls.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val ctx = LocalContext.current
    val profile = remember { mutableStateOf<ImUserProfile?>(im.getCachedProfile(peerId)) }
    val err = remember { mutableStateOf<String?>(null) }
    // 后端用户数据（含 vip 信息）
    val backend = remember { mutableStateOf(userCache[peerId]) }
    // 备注
    val showRemarkDialog = remember { mutableStateOf(false) }
    // Null until the effect reads it; when set, it replaces the nickname as the title.
    val currentRemark = remember { mutableStateOf<String?>(null) }
    // Starts false and stays false unless the status query succeeds with a Boolean following flag.
    val hasFollowed = remember { mutableStateOf(false) }
    // Each loading flag disables its own button while that request runs.
    val isFollowLoading = remember { mutableStateOf(false) }
    val isFriendAddLoading = remember { mutableStateOf(false) }

    // Keyed on peerId, so a new peer cancels the running load and starts again. Steps run in
    // order: profile, backend user, remark, then follow status, which needs the backend uid.
    LaunchedEffect(peerId) {
        try {
            val cached = im.getCachedProfile(peerId)
            // Falls back to a batch fetch of just this peer and takes its entry, which may be null
            // if the batch has none.
            profile.value = cached ?: im.batchFetchProfiles(listOf(peerId))[peerId]
            // Passes a fresh empty map rather than userCache. An exception here or on the line
            // above skips the rest of the try and keeps only its message in err.
            backend.value = ensureBackendUser(api, peerId, mutableMapOf())
        } catch (e: Exception) {
            err.value = e.message
        }
        // 拉取后端用户数据
        backend.value = backend.value ?: ensureBackendUser(api, peerId, userCache)
        // 读取备注
        if (remarkManager != null) {
            // Runs on every load, so the title reflects the cloud value, not a local one.
            currentRemark.value = remarkManager.syncRemarkFromCloud(peerId)
        }
        backend.value?.let {
            try {
                // Queried by backend uid, not peerId.
                val result = api.checkFollowStatus(it.uid)
                if (result.code == 0 && result.data != null) {
                    // Casts data to a map and reads "following". A missing or non-Boolean value
                    // gives false. A failed cast throws into the catch below, leaving hasFollowed
                    // as it was.
                    hasFollowed.value = (result.data as Map<*, *>)["following"] as? Boolean ?: false
                }
            } catch (e: Exception) {
                // 关注状态查询失败时忽略
            }
        }
    }

    // 显示名：备注 > IM昵称 > 后端昵称 > 用户ID
    val nickName = profile.value?.nickName?.takeIf { it.isNotBlank() }
        ?: backend.value?.username
        ?: peerId
    // Example: remark "Ann" with IM nickname "Bob" gives "Ann". With no remark, a blank IM
    // nickname and a null username, the title falls back to peerId.
    val title = currentRemark.value ?: nickName
    // A blank IM face URL is skipped in favour of the backend avatar, which may itself be null.
    val avatar = profile.value?.faceUrl?.takeIf { it.isNotBlank() } ?: backend.value?.avatar_url

    // VIP 判断
    val user = backend.value
    // Both flags must be exactly true. With is_vip true and is_vip_valid null, isVip is false and
    // the VIP section is hidden.
    val isVip = user?.is_vip == true && user.is_vip_valid == true

    // Dialog and ElevatedCard wrap the content. The remark AlertDialog below sits outside them, so
    // it stacks as a separate window.
    Dialog(onDismissRequest = onDismiss) {
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 8.dp)
        ) {
            // Passes the MutableState holders themselves, not their values, so clicks in the
            // content update state owned here.
            UserDetailDialogContent(
                isVip = isVip,
                user = user,
                remarkManager = remarkManager,
                onDismiss = onDismiss,
                avatar = avatar,
                title = title,
                err = err,
                peerId = peerId,
                onStartChat = onStartChat,
                scope = scope,
                im = im,
                ctx = ctx,
                isFriendAddLoading = isFriendAddLoading,
                backend = backend,
                api = api,
                isFollowLoading = isFollowLoading,
                hasFollowed = hasFollowed,
                showRemarkDialog = showRemarkDialog
            )
        }
    }

    // ===== 备注编辑弹窗 =====
    if (showRemarkDialog.value) {
        // Remembered inside the if, so the field is re-seeded from the current remark each time
        // the editor opens and edits are dropped on cancel.
        val remarkInput = remember { mutableStateOf(currentRemark.value ?: "") }
        AlertDialog(
            onDismissRequest = { showRemarkDialog.value = false },
            title = { Text("编辑备注") },
            text = {
                Column {
                    Text("为 $nickName 设置备注名", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = remarkInput.value,
                        onValueChange = { remarkInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("备注") },
                        placeholder = { Text("输入备注名称") }
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (remarkManager != null) {
                        scope.launch {
                            // Trimmed input decides the action: empty or whitespace-only removes
                            // the remark, anything else stores it.
                            val input = remarkInput.value.trim()
                            if (input.isEmpty()) remarkManager.removeRemarkAsync(peerId) else remarkManager.setRemarkAsync(peerId, input)
                            // Rereads from the manager rather than using the input, so the title
                            // matches what the manager holds.
                            currentRemark.value = remarkManager.getRemark(peerId)
                            showRemarkDialog.value = false
                            // Runs on the Main scope after the suspend call returns; an exception
                            // there skips closing and the toast.
                            Toast.makeText(ctx, "备注已保存", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Without a manager there is nothing to save, so confirm only closes.
                        showRemarkDialog.value = false
                    }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showRemarkDialog.value = false }) { Text("取消") }
            }
        )
    }
}

/** The card's body: header, VIP and basic info, then chat, add friend, follow, remark and close. */
@Composable
private fun UserDetailDialogContent(
    isVip: Boolean,
    user: UserItem?,
    remarkManager: RemarkManager?,
    onDismiss: () -> Unit,
    avatar: String?,
    title: String,
    err: MutableState<String?>,
    peerId: String,
    onStartChat: ((conversationId: String) -> Unit)?,
    scope: CoroutineScope,
    im: IMClient,
    ctx: Context,
    isFriendAddLoading: MutableState<Boolean>,
    backend: MutableState<UserItem?>,
    api: ApiService,
    isFollowLoading: MutableState<Boolean>,
    hasFollowed: MutableState<Boolean>,
    showRemarkDialog: MutableState<Boolean>
) {
    Column(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(avatar, title, 72.dp)
            Spacer(Modifier.height(8.dp))
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Shows the backend uid once loaded, otherwise the raw peerId.
            Text("ID: ${backend.value?.uid ?: peerId}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Shows whichever error message was last stored, from loading or from adding a friend.
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        // The user null check is needed for the smart cast even though isVip already implies a
        // loaded user.
        if (isVip && user != null) VipInfoSection(user)
        if (user != null) UserInfoSection(user)
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The peer id itself is passed as the conversation id.
            if (onStartChat != null) TextButton(onClick = { onStartChat(peerId) }) { Text("发消息") }
            TextButton(
                onClick = {
                    scope.launch {
                        // Set before and cleared after the call, so the button stays disabled
                        // while the request is in flight.
                        isFriendAddLoading.value = true
                        addFriendAndNotify(im, peerId, ctx, err)
                        isFriendAddLoading.value = false
                    }
                },
                enabled = !isFriendAddLoading.value
            ) { Text("加好友") }
            if (user != null) {
                // FollowUserAction returns the click handler. It shares isFollowLoading and
                // hasFollowed with the button label, so both update together. The button only
                // appears once a backend user exists.
                OutlinedButton(onClick = FollowUserAction(scope, api, user, ctx, isFollowLoading, hasFollowed), enabled = !isFollowLoading.value) {
                    FollowButtonContent(isFollowLoading, hasFollowed)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Opens the editor by setting showRemarkDialog. The editor itself is rendered by
            // UserDetailDialog.
            if (remarkManager != null) TextButton(onClick = OpenRemarkDialogAction(showRemarkDialog)) { Text("备注") }
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    }
}

/** 单行信息展示（有图标 + 标签 + 值） */
@Composable
private fun InfoRow(
    icon: ImageVector,
    label: String,
    value: String,
    valueColor: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurface
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted group takes all free width, pushing the value to the right edge.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(8.dp))
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        Text(value, color = valueColor, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

/** VIP 会员信息区块 */
@Composable
private fun VipInfoSection(user: UserItem) {
    // Used as the icon tint and, at 10% alpha, as the top of the gradient that fades into the
    // surface colour.
    val vipGold = androidx.compose.ui.graphics.Color(0xFFFFD700)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        vipGold.copy(alpha = 0.1f),
                        MaterialTheme.colorScheme.surface
                    )
                )
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = painterResource(id = R.drawable.ic_vip),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = vipGold
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "VIP会员信息",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
        }

        user.vip_type?.takeIf { it.isNotBlank() }?.let {
            // Known codes map to labels. Any other non-blank code, e.g. "quarterly", is shown as
            // is.
            val typeName = when (it) {
                "monthly" -> "月度会员"
                "yearly" -> "年度会员"
                "permanent" -> "永久会员"
                else -> it
            }
            InfoRow(Icons.Outlined.CardMembership, "会员类型", typeName)
        }

        val remainingDays = user.days_remaining
        if (remainingDays != null) {
            // Zero or negative days hide the row. Below 7 days shows orange, e.g. 3; 7 or more
            // shows green.
            if (remainingDays > 0) {
                val daysColor = if (remainingDays < 7)
                    androidx.compose.ui.graphics.Color(0xFFFFA500)
                else
                    androidx.compose.ui.graphics.Color(0xFF4CAF50)
                InfoRow(Icons.Outlined.Schedule, "剩余时长", "$remainingDays 天", daysColor)
            }
        }

        // Shown as the raw string with no date formatting.
        user.vip_expire_at?.takeIf { it.isNotBlank() }?.let {
            InfoRow(Icons.Outlined.EventAvailable, "到期时间", it)
        }

        // A null flag hides the row. True is shown in green, false in the normal text colour.
        user.vip_auto_renew?.let {
            InfoRow(
                Icons.Outlined.Autorenew,
                "自动续费",
                if (it) "已开启" else "未开启",
                if (it) androidx.compose.ui.graphics.Color(0xFF4CAF50) else MaterialTheme.colorScheme.onSurface
            )
        }
    }
}

/** 用户基本信息区块 */
@Composable
private fun UserInfoSection(user: UserItem) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            "基本信息",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )

        // Blank and "unknown" hide the row. Values other than male and female show raw with a
        // generic person icon.
        user.gender?.takeIf { it.isNotBlank() && it != "unknown" }?.let {
            val (icon, name) = when (it) {
                "male" -> Icons.Outlined.Male to "男"
                "female" -> Icons.Outlined.Female to "女"
                else -> Icons.Outlined.Person to it
            }
            InfoRow(icon, "性别", name)
        }

        // Blank values and the two listed literals hide the row. Any other value is shown as is.
        user.location?.takeIf { it.isNotBlank() && it != "1" && it != "未知地区" }?.let {
            InfoRow(Icons.Outlined.LocationOn, "地区", it)
        }
    }
}
