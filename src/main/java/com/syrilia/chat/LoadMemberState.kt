/*
 * Refreshes the role map, the current user's role and their mute state from the full member list.
 * A failure outside the mute read is silently dropped.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.syrilia.chat.data.MeResp
import com.syrilia.chat.im.IMClient

/**
 * 加载群成员状态
 */
internal suspend fun loadMemberState(
    im: IMClient,
    groupId: String,
    memberRoleMap: SnapshotStateMap<String, Int>,
    me: MeResp?,
    myRole: MutableState<Int>,
    muteUntil: MutableState<Long>,
    isMuted: MutableState<Boolean>
) {
    runCatching {
        val members = im.getGroupMembersAll(groupId)
        // The map is cleared first, so members no longer returned lose their roles.
        memberRoleMap.clear()
        members.forEach { memberRoleMap[it.userId] = it.role }
        val target = members.find { it.userId == me?.im_user_id }
        // A null me or no matching member gives role 0.
        myRole.value = target?.role ?: 0
        
        // 禁言截止时间通过反射读取 getMuteUntil
        try {
            val muteUntilGetter = target?.javaClass?.getMethod("getMuteUntil")
            val mu = muteUntilGetter?.invoke(target) as? Long
            muteUntil.value = mu ?: 0
            // The current time is divided into seconds before comparing, and a missing target ends
            // here as 0 and not muted.
            isMuted.value = muteUntil.value > System.currentTimeMillis() / 1000
        } catch (e: Exception) {
            // 读取失败时使用默认值
            muteUntil.value = 0
            isMuted.value = false
        }
    }
}
