/*
 * Fills a dropdown column with group chat actions and picks which items appear from the group type
 * in groupInfo and the role in myRole. Each click handler is a remembered action object that gets
 * the caller's state holders or callbacks. The clear and quit actions close the menu and raise
 * their confirm flags for the hosting screen to show.
 */
package com.syrilia.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.GroupChatMenuContent(
    onShowMembers: () -> Unit,
    onShowBotManagement: (String, String) -> Unit,
    groupId: String,
    token: State<String?>,
    onShowQueueManagement: (String) -> Unit,
    showMenu: MutableState<Boolean>,
    groupInfo: MutableState<V2TIMGroupInfo?>,
    myRole: MutableState<Int>,
    showManage: MutableState<Boolean>,
    showClearConfirm: MutableState<Boolean>,
    showQuitConfirm: MutableState<Boolean>,
) {
    val gi = groupInfo.value
    // A null groupInfo or groupType compares as false, so the public-only items stay hidden, and a
    // type of "public" in any letter case counts.
    val isPublic = gi?.groupType.equals("Public", ignoreCase = true)
    // 400: group owner, 300: group admin
    val isManager = myRole.value == V2TIM_GROUP_MEMBER_ROLE_OWNER
        || myRole.value == V2TIM_GROUP_MEMBER_ROLE_ADMIN

    androidx.compose.material3.DropdownMenuItem(
        text = { Text("群成员") },
        onClick = remember(onShowMembers) { ShowMembersAction(onShowMembers, showMenu) },
    )
    // Bot management needs a Public group and an owner or admin role, so a plain member in a
    // Public group sees queue management but not this item.
    if (isPublic && isManager) {
        androidx.compose.material3.DropdownMenuItem(
            text = { Text("机器人管理") },
            onClick = remember(onShowBotManagement, groupId) { BotManagementAction(onShowBotManagement, groupId, groupInfo, myRole, showMenu) },
        )
    }
    if (isPublic) {
        androidx.compose.material3.DropdownMenuItem(
            text = { Text("队列管理") },
            onClick = remember(token, groupId, onShowQueueManagement) { QueueManagementAction(groupId, onShowQueueManagement, showMenu, token) },
        )
    }
    // Manage needs an owner or admin role; clear and quit show for every role and group type.
    if (isManager) {
        androidx.compose.material3.DropdownMenuItem(
            text = { Text("管理") },
            onClick = remember { ShowManageAction(showMenu, showManage) },
        )
    }
    androidx.compose.material3.DropdownMenuItem(
        text = { Text("清空") },
        onClick = remember { ShowClearConfirmAction(showMenu, showClearConfirm) },
    )
    androidx.compose.material3.DropdownMenuItem(
        text = { Text("退出") },
        onClick = remember { ShowQuitConfirmAction(showMenu, showQuitConfirm) },
    )
}
