/*
 * Builds a chat's more-menu items: profile first, then unfriend or clear chat depending on
 * friendship, then report. Each click goes to a small action object that sets showMoreMenu to
 * false and, except for report, sets another flag to true for the caller to act on.
 */
package com.syrilia.chat

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * @file: 更多操作菜单内容组合
 * @path: com/syrilia/chat/MoreMenuContent.kt
 */
@Composable
internal fun ColumnScope.MoreMenuContent(
    showMoreMenu: MutableState<Boolean>,
    showProfile: MutableState<Boolean>,
    isFriend: MutableState<Boolean>,
    showDeleteFriendConfirm: MutableState<Boolean>,
    showClearChatConfirm: MutableState<Boolean>,
    ctx: Context,
) {
    // remember has no keys, so this action keeps the showMoreMenu and showProfile objects from the
    // first composition and does not see different state objects passed in later.
    DropdownMenuItem(
        text = { Text("进入主页") },
        onClick = remember { ShowProfileFromMenuAction(showMoreMenu, showProfile) },
        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
    )
    // Reading isFriend.value here recomposes this scope when it changes: true shows only unfriend,
    // false shows only clear chat.
    if (isFriend.value) {
        DropdownMenuItem(
            text = { Text("解除好友") },
            onClick = remember { ShowDeleteFriendConfirmAction(showMoreMenu, showDeleteFriendConfirm) },
            leadingIcon = { Icon(Icons.Default.PersonRemove, contentDescription = null) },
        )
    } else {
        DropdownMenuItem(
            text = { Text("清空聊天记录") },
            onClick = remember { ShowClearChatConfirmAction(showMoreMenu, showClearChatConfirm) },
            leadingIcon = { Icon(Icons.Default.DeleteSweep, contentDescription = null) },
        )
    }
    // This action is not remembered, so a new ReportAction holding the current ctx is built on
    // each recomposition.
    DropdownMenuItem(
        text = { Text("举报") },
        onClick = ReportAction(ctx, showMoreMenu),
        leadingIcon = { Icon(Icons.Default.Flag, contentDescription = null) },
    )
}
