/*
 * Draws one row of a group member list and turns taps into writes on state holders owned by the
 * caller. Tapping the avatar fills the action user id, title and avatar fields and clears the
 * action error. The admin, mute and kick buttons each store their target in a separate confirm
 * state. Which buttons appear depends on myRole compared with the member's role, and every button
 * is disabled while working is true.
 */
package com.syrilia.chat

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.syrilia.chat.im.GroupMember
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER

/**
 * 群成员列表行内容：头像、昵称、角色、操作
 */
@Composable
internal fun ColumnScope.GroupMemberRowContent(
    member: GroupMember,
    actionUserId: MutableState<String?>,
    actionTitle: MutableState<String?>,
    actionAvatar: MutableState<String?>,
    actionErr: MutableState<String?>,
    myRole: MutableState<Int>,
    working: MutableState<Boolean>,
    showSetAdminConfirm: MutableState<Pair<GroupMember, Boolean>?>,
    showMuteConfirm: MutableState<GroupMember?>,
    showKickConfirm: MutableState<GroupMember?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // remember is keyed on member, so the click lambda is rebuilt only when a different member
        // value reaches this row.
        Box(Modifier.clickable(
            onClick = remember(member) {
                {
                    actionUserId.value = member.userId
                    // Only a null nickname falls back to userId here; a blank one is kept, so a
                    // nickname of "" gives an empty title even though the row label shows userId.
                    actionTitle.value = member.nickName ?: member.userId
                    actionAvatar.value = member.faceUrl
                    // Clears any earlier error whenever a new target is picked.
                    actionErr.value = null
                }
            }
        )) {
            Avatar(url = member.faceUrl, name = member.nickName ?: member.userId, size = 48.dp)
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank nickname counts as missing, e.g. "  " shows the userId instead.
                Text(
                    text = member.nickName?.takeIf { it.isNotBlank() } ?: member.userId,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.width(4.dp))
                // Any role other than admin or owner gets no badge.
                when (member.role) {
                    V2TIM_GROUP_MEMBER_ROLE_ADMIN -> Badge(containerColor = Color(0xFF4CAF50)) { Text("管理员") }
                    V2TIM_GROUP_MEMBER_ROLE_OWNER -> Badge(containerColor = Color(0xFFFFD700)) { Text("群主") }
                    else -> {}
                }
            }
            // The name card line is added only when it is non-blank.
            member.nameCard?.takeIf { it.isNotBlank() }?.let {
                Text("群名片：$it", style = MaterialTheme.typography.bodySmall)
            }
        }
        // Read once so all three permission checks below use the same role value.
        val myRoleValue = myRole.value
        // Only the owner manages admins, and never on a member whose role is owner.
        val canManageAdmin = myRoleValue == V2TIM_GROUP_MEMBER_ROLE_OWNER && member.role != V2TIM_GROUP_MEMBER_ROLE_OWNER
        if (canManageAdmin) {
            // The Pair's second value is true when the member is not yet admin (promote) and false
            // when they are (demote).
            TextButton(
                onClick = remember(member) {
                    { showSetAdminConfirm.value = Pair(member, member.role != V2TIM_GROUP_MEMBER_ROLE_ADMIN) }
                },
                enabled = !working.value
            ) {
                Text(if (member.role == V2TIM_GROUP_MEMBER_ROLE_ADMIN) "取消管理员" else "设为管理员")
            }
        }
        // An owner may mute anyone except an owner; an admin only members whose role is 200; any
        // other own role shows no button.
        val canMute = when (myRoleValue) {
            V2TIM_GROUP_MEMBER_ROLE_OWNER -> member.role != V2TIM_GROUP_MEMBER_ROLE_OWNER
            V2TIM_GROUP_MEMBER_ROLE_ADMIN -> member.role == 200
            else -> false
        }
        Log.d("GroupMembers", "禁言权限检查 - 我的角色: $myRoleValue, 成员角色: ${member.role}, canMute: $canMute")
        // Milliseconds are cut to seconds to compare with muteUntil; a muteUntil of 0 or any past
        // second reads as not muted.
        val nowSec = System.currentTimeMillis() / 1000
        val isMuted = member.muteUntil > nowSec
        // isMuted only picks the label; both mute and unmute go through the same showMuteConfirm
        // state.
        if (canMute) {
            TextButton(
                onClick = remember(member) {
                    { showMuteConfirm.value = member }
                },
                enabled = !working.value
            ) {
                Text(if (isMuted) "解除禁言" else "禁言")
            }
        }
        // The same rule as canMute, so the mute and kick buttons always appear together.
        val canKick = when (myRoleValue) {
            V2TIM_GROUP_MEMBER_ROLE_OWNER -> member.role != V2TIM_GROUP_MEMBER_ROLE_OWNER
            V2TIM_GROUP_MEMBER_ROLE_ADMIN -> member.role == 200
            else -> false
        }
        // Both log lines run on every recomposition of this row, not only on taps.
        Log.d("GroupMembers", "移除权限检查 - 我的角色: $myRoleValue, 成员角色: ${member.role}, canKick: $canKick")
        if (canKick) {
            TextButton(
                onClick = remember(member) {
                    { showKickConfirm.value = member }
                },
                enabled = !working.value
            ) {
                Text("移除")
            }
        }
    }
}
