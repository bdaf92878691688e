/*
 * Mutes or unmutes one group member, taking the duration from the text state. A parsable negative
 * or zero number such as "-5" is passed on unchanged. On success the member list reloads through
 * loadMembers, on failure the returned text goes into err, and working ends false whichever way
 * the call goes.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Toggles the mute. isMuted is the member's current state, so a muted member gets 0 and the input
 * is ignored.
 */
internal suspend fun muteMemberAndReload(
    isMuted: Boolean,
    client: IMClient,
    groupId: String,
    member: GroupMember,
    muteSeconds: MutableState<String>,
    err: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    me: MeResp?,
    groupInfo: MutableState<V2TIMGroupInfo?>,
    members: MutableState<List<GroupMember>>,
    myRole: MutableState<Int>,
    working: MutableState<Boolean>
) {
    // 0 lifts the mute; input that is not a number falls back to one hour
    val seconds = if (isMuted) 0L else muteSeconds.value.toLongOrNull() ?: 3600L
    // For example, "600" mutes for 600 seconds, while "10m" mutes for 3600.
    val r = client.muteGroupMember(groupId, member.userId, seconds)
    // No reload on failure, so the shown mute state stays as it was.
    if (!r.first) err.value = r.second
    else loadMembers(scope, loading, err, client, groupId, me, groupInfo, members, myRole)
    // Cleared after either outcome.
    working.value = false
}
