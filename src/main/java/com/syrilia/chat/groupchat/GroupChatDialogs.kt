/*
 * Provides the group chat's message action dialog and its mention picker. MessageActionDialog uses
 * the message's sender and the viewer's group role to decide which actions to show, and each
 * action runs its callback and then onDismiss. AtMemberSelectionDialog loads every member through
 * IMClient when it is shown and fills the shared userCache for each one via ensureBackendUser.
 * Each member is drawn as an AtMemberItem row, and a tap returns a user id and display name, or
 * the "__AT_ALL__" marker when an owner or admin picks everyone. Role checks compare against the
 * IM SDK's owner and admin constants.
 */
package com.syrilia.chat.groupchat

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.syrilia.chat.Avatar
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.ensureBackendUser
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER
import com.tencent.imsdk.v2.V2TIMMessage

/**
 * 消息操作对话框（撤回、禁言、复制、引用）
 */
@Composable
fun MessageActionDialog(
    message: V2TIMMessage,
    myRole: Int,
    me: MeResp?,
    onDismiss: () -> Unit,
    onRevoke: (V2TIMMessage) -> Unit,
    onCopy: (V2TIMMessage) -> Unit,
    onQuote: (V2TIMMessage) -> Unit,
    onMute: (V2TIMMessage) -> Unit
) {
    // isSelf marks messages sent by the current user; it grants revoke rights and also hides the
    // mute action.
    val isMe = message.isSelf
    // 400 = 群主, 300 = 管理员
    val isOwner = myRole == V2TIM_GROUP_MEMBER_ROLE_OWNER
    val isAdmin = myRole == V2TIM_GROUP_MEMBER_ROLE_ADMIN
    // Anyone may revoke their own message, while owners and admins may revoke anyone's; a plain
    // member viewing someone else's message gets no revoke button.
    val canRevoke = isMe || isOwner || isAdmin
    // Copy and quote are offered only for text elements. For a non-text message from someone else,
    // a plain member sees just the title and the cancel button.
    val isTextMessage = message.elemType == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT
    
    // The confirm slot holds only a cancel button; all real actions are full-width buttons inside
    // the text slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("消息操作") },
        text = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (canRevoke) {
                    // Each action calls its callback before onDismiss, so the callback gets the
                    // message while this dialog is still composed.
                    TextButton(
                        onClick = {
                            onRevoke(message)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("撤回消息") }
                }
                
                // 文本消息：显示复制和引用按钮
                if (isTextMessage) {
                    TextButton(
                        onClick = {
                            onCopy(message)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("复制") }
                    
                    TextButton(
                        onClick = {
                            onQuote(message)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("引用") }
                }
                
                // Mute is shown only to owners or admins, and never on their own messages; the
                // ten-minute label is text only, and the real duration is whatever onMute applies.
                if (!isMe && (isOwner || isAdmin)) {
                    TextButton(
                        onClick = {
                            onMute(message)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("禁言该成员（10分钟）") }
                }
            }
        }
    )
}

/**
 * @功能成员选择对话框
 */
@Composable
fun AtMemberSelectionDialog(
    groupId: String,
    im: IMClient,
    api: ApiService,
    userCache: Map<String, UserItem>,
    memberRoleMap: Map<String, Int>,
    isAdminOrOwner: Boolean,
    onDismiss: () -> Unit,
    onSelectMember: (String, String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // members and loading live in remember, so they survive recomposition but start over (loading
    // true, empty list) each time the dialog enters composition.
    var members by remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    
    // 加载群成员
    LaunchedEffect(groupId) {
        // The effect is keyed on groupId, so a new group cancels the running load and starts again
        // with the spinner showing.
        loading = true
        try {
            // ensureBackendUser runs once per member, one after another in this coroutine, so the
            // spinner stays until every member has been looked up, not just until the member list
            // arrives.
            members = im.getGroupMembersAll(groupId)
            members.forEach { ensureBackendUser(api, it.userId, userCache) }
        } catch (e: Exception) {
            // A failure is only logged. members keeps whatever was already assigned (empty if the
            // fetch itself failed), and finally still clears loading, so the dialog shows a list,
            // possibly empty, instead of spinning forever.
            Log.e("GroupChat", "加载群成员失败: ${e.message}")
        } finally {
            loading = false
        }
    }
    
    // With usePlatformDefaultWidth off, the Surface below can take 90% of the window width and 70%
    // of its height instead of the platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .fillMaxHeight(0.7f),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "选择提醒的人",
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = onDismiss) { Text("取消") }
                }
                
                if (loading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // 群主/管理员可以@所有人
                        if (isAdminOrOwner) {
                            // The everyone entry is placed above the members only when
                            // isAdminOrOwner is true; its "__AT_ALL__" id makes AtMemberItem draw
                            // the @ circle instead of an avatar.
                            item {
                                AtMemberItem(
                                    avatarUrl = "",
                                    displayName = "所有人",
                                    userId = "__AT_ALL__",
                                    role = 0,
                                    onClick = { onSelectMember("__AT_ALL__", "所有人") }
                                )
                            }
                        }
                        items(members) { member ->
                            val user = userCache[member.userId]
                            // The name falls back to the raw userId when the cache has no entry
                            // for this member or its username is null, and the same name is passed
                            // to onSelectMember.
                            val name = user?.username ?: member.userId
                            // A member missing from memberRoleMap gets role 0, which matches
                            // neither owner nor admin, so no badge is drawn.
                            AtMemberItem(
                                avatarUrl = user?.avatar_url ?: "",
                                displayName = name,
                                userId = member.userId,
                                role = memberRoleMap[member.userId] ?: 0,
                                onClick = { onSelectMember(member.userId, name) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * @功能成员列表项（带角色标识）
 */
@Composable
private fun AtMemberItem(
    avatarUrl: String,
    displayName: String,
    userId: String,
    role: Int,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the touch area includes the padded space around the
    // content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 头像（包含特殊项的处理）
        if (userId == "__AT_ALL__") {
            // The circle is 40dp, the same size passed to Avatar, so the everyone row lines up
            // with member rows.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFF6B6B)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "@",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        } else {
            Avatar(avatarUrl, displayName, 40.dp)
        }
        
        Spacer(Modifier.width(12.dp))
        
        // 成员名称
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.bodyLarge
                )
                
                // 角色标识
                when (role) {
                    // Only owner and admin roles get a badge; any other value, including the 0
                    // default, matches no branch and draws nothing.
                    V2TIM_GROUP_MEMBER_ROLE_OWNER -> {
                        Spacer(Modifier.width(8.dp))
                        Badge(containerColor = Color(0xFFFFD700)) {
                            Text("群主")
                        }
                    }
                    V2TIM_GROUP_MEMBER_ROLE_ADMIN -> {
                        Spacer(Modifier.width(8.dp))
                        Badge(containerColor = Color(0xFF4CAF50)) {
                            Text("管理员")
                        }
                    }
                }
            }
        }
    }
}
