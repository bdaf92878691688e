/*
 * Renders a picker for choosing which group member to @-mention. It shows a title row with a close
 * button, then either a spinner while loadingState is true or a scrolling list of members. Admins
 * and owners also get a first entry that targets everyone through AtMessageHelper.AT_ALL. Every
 * pick calls onSelectMember with an id and a display name, then onDismiss. The caller owns the
 * member list, the loading flag, the name cache and the role map, and reading the two MutableState
 * values during composition makes this content recompose when the caller changes them.
 */
package com.syrilia.chat.groupchat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.GroupMember
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo

/**
 * @ 成员选择器内容
 *
 * @param onDismiss 关闭回调
 * @param onSelectMember 选择成员回调 (userID, nickName)
 */
@Composable
fun AtMemberSelectionContent(
    onDismiss: () -> Unit,
    onSelectMember: (userID: String, nickName: String) -> Unit,
    membersState: MutableState<List<GroupMember>>,
    userCache: Map<String, UserItem>,
    memberRoleMap: Map<String, Int>,
    loadingState: MutableState<Boolean>,
    isAdminOrOwner: Boolean
) {
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // 标题栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "选择@成员",
                style = MaterialTheme.typography.titleMedium
            )
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "关闭"
                )
            }
        }

        // 成员列表
        if (loadingState.value) {
            // While loading, the spinner replaces the whole list, including the @all entry, so
            // nothing can be picked before members arrive.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // The 16dp bottom content padding keeps the last row off the bottom edge when the list
            // is scrolled to its end.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // @全部成员 选项（仅管理员/群主可见）
                if (isAdminOrOwner) {
                    // The @all row and its divider are only added when isAdminOrOwner is true, so
                    // ordinary members see member rows only.
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Sends AT_ALL as the userID and the fixed label as the
                                    // nickname, so the caller receives the same two-argument shape
                                    // as for a real member.
                                    onSelectMember(AtMessageHelper.AT_ALL, "@全部成员")
                                    // Dismiss runs after the selection callback, so the selection
                                    // is delivered while the picker is still shown; the member
                                    // rows keep the same order.
                                    onDismiss()
                                }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A 40dp circle filled with the primary colour holds the AT_ALL text
                            // as a badge for this entry.
                            Row(
                                modifier = Modifier
                                    .size(40.dp)
                                    .background(
                                        color = MaterialTheme.colorScheme.primary,
                                        shape = CircleShape
                                    ),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = AtMessageHelper.AT_ALL,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onPrimary
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Text(
                                text = "@全部成员",
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                    }

                    // 分隔线
                    item {
                        Divider()
                    }
                }

                // Rows follow the order of membersState; an empty list gives no member rows,
                // leaving only the @all entry when it is shown.
                items(membersState.value) { member ->
                    // 优先使用缓存的用户昵称
                    val displayName = userCache[member.userId]?.username ?: member.userId
                    // The name falls back to the raw userId when the cache has no entry, so an
                    // uncached member "u42" is both shown and sent as "u42". role is null for
                    // members missing from memberRoleMap, and null matches neither branch below,
                    // so such rows get no badge.
                    val role = memberRoleMap[member.userId]
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The nickname passed back is the same displayName drawn in the
                                // row, either the cached username or the userId.
                                onSelectMember(member.userId, displayName)
                                onDismiss()
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the name all free width, pushing any role badge to the
                        // right edge of the row.
                        Text(
                            text = displayName,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.weight(1f)
                        )
                        // Compares against the IM SDK role constants; the owner is checked first,
                        // and any other role value gets no label.
                        if (role == V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER) {
                            Text(
                                text = "群主",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                        } else if (role == V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN) {
                            Text(
                                text = "管理员",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The @all id: a single "@" in the at-list, which detectAtType reads as @全体. */
object AtMessageHelper {
    const val AT_ALL = "@"
}
