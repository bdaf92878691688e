package com.syrilia.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.tencent.imsdk.v2.V2TIMGroupInfo

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.GroupChatMenuContent(
    onShowMembers: () -> Unit,
    onShowBotManagement: (String, String) -> Unit,
    groupId: String,
    token: State<String>,
    onShowQueueManagement: (String) -> Unit,
    showMenu: MutableState<Boolean>,
    groupInfo: MutableState<V2TIMGroupInfo?>,
    myRole: MutableState<Int>,
    showManage: MutableState<Boolean>,
    showClearConfirm: MutableState<Boolean>,
    showQuitConfirm: MutableState<Boolean>,
) {
    val gi = groupInfo.value
    // A null groupInfo gives a null groupType, and equals on null against "Public" is false, so
    // public-only items stay hidden until info is loaded.
    val isPublic = gi?.groupType.equals("Public", ignoreCase = true)
    // 400: group owner, 300: group admin
    val isManager = myRole.value == 400
        || myRole.value == 300

    androidx.compose.material3.DropdownMenuItem(
        text = ComposableSingletonsGroupChatDetail.lambda5,
        onClick = remember(onShowMembers) { MembersMenuAction(onShowMembers, showMenu) },
    )
    // Bot items need a public group and an owner or admin role.
    if (isPublic && isManager) {
        androidx.compose.material3.DropdownMenuItem(
            text = ComposableSingletonsGroupChatDetail.lambda6,
            onClick = remember(onShowBotManagement, groupId) { BotManagementAction(onShowBotManagement, groupId, groupInfo, myRole, showMenu) },
        )
    }
    // The queue item only needs a public group, so it also shows to plain members.
    if (isPublic) {
        androidx.compose.material3.DropdownMenuItem(
            text = ComposableSingletonsGroupChatDetail.lambda7,
            onClick = remember(token, groupId, onShowQueueManagement) { QueueManagementAction(groupId, onShowQueueManagement, showMenu, token) },
        )
    }
    if (isPublic && isManager) {
        androidx.compose.material3.DropdownMenuItem(
            text = ComposableSingletonsGroupChatDetail.lambda8,
            onClick = remember(onShowBotManagement, groupId) { BotStatusAction(onShowBotManagement, groupId, showMenu, groupInfo) },
        )
    }
    // Manage, clear and quit show for every role and group type.
    androidx.compose.material3.DropdownMenuItem(
        text = ComposableSingletonsGroupChatDetail.lambda9,
        onClick = remember { ShowManageAction(showMenu, showManage) },
    )
    androidx.compose.material3.DropdownMenuItem(
        text = ComposableSingletonsGroupChatDetail.lambda10,
        onClick = remember { ShowClearConfirmAction(showMenu, showClearConfirm) },
    )
    androidx.compose.material3.DropdownMenuItem(
        text = ComposableSingletonsGroupChatDetail.lambda11,
        onClick = remember { ShowQuitConfirmAction(showMenu, showQuitConfirm) },
    )
}
