/*
 * Fetches group info into the given state, and any failure is swallowed, leaving the previous
 * value.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo

/**
 * 加载群信息
 */
internal suspend fun loadGroupInfo(im: IMClient, groupId: String, groupInfo: MutableState<V2TIMGroupInfo?>) {
    runCatching {
        groupInfo.value = im.getGroupInfo(groupId)
    }
}
