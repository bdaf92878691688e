/*
 * Grants or revokes admin rights for one member depending on makeAdmin. On success it reloads
 * through loadMembers, handing it the group info, member list and role states. On failure the
 * returned text lands in err instead.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the admin change. r.first is the success flag, and r.second is the error text shown on
 * failure.
 */
internal suspend fun setAdminAndReload(
    client: IMClient,
    groupId: String,
    member: GroupMember,
    makeAdmin: Boolean,
    err: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    me: MeResp?,
    groupInfo: MutableState<V2TIMGroupInfo?>,
    members: MutableState<List<GroupMember>>,
    myRole: MutableState<Int>,
    working: MutableState<Boolean>
) {
    val r = client.setGroupAdmin(groupId, member.userId, makeAdmin)
    // A failed call skips the reload, so the roles shown stay as they were.
    if (!r.first) err.value = r.second
    else loadMembers(scope, loading, err, client, groupId, me, groupInfo, members, myRole)
    // Cleared after either outcome, so the busy state ends.
    working.value = false
}
