/*
 * Kicks one member from a group and, only when the call succeeds, reloads through loadMembers,
 * handing it the group info, member list and role states to refresh. On failure the returned text
 * is stored in err instead, and working ends false either way.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Removes one member. r.first is the success flag, and r.second is the error text shown on
 * failure.
 */
internal suspend fun kickMemberAndReload(
    client: IMClient,
    groupId: String,
    member: GroupMember,
    err: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    me: MeResp?,
    groupInfo: MutableState<V2TIMGroupInfo?>,
    members: MutableState<List<GroupMember>>,
    myRole: MutableState<Int>,
    working: MutableState<Boolean>
) {
    // The call takes a list, so the single user ID is wrapped in one.
    val r = client.kickGroupMembers(groupId, listOf(member.userId))
    // No reload runs on failure, so the member list keeps what it showed before.
    if (!r.first) err.value = r.second
    else loadMembers(scope, loading, err, client, groupId, me, groupInfo, members, myRole)
    // Cleared after either outcome.
    working.value = false
}
