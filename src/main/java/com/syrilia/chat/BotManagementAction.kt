/*
 * Closes the chat menu and opens bot management by handing the group id and name to the callback,
 * logging group type and user role first.
 */
package com.syrilia.chat

import android.util.Log

import androidx.compose.runtime.MutableState

import com.tencent.imsdk.v2.V2TIMGroupInfo

internal class BotManagementAction(
    private val onShowBotManagement: (String, String) -> Unit,
    private val groupId: String,
    private val groupInfo: MutableState<V2TIMGroupInfo?>,
    private val myRole: MutableState<Int>,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        Log.d("GroupChat", "点击机器人管理按钮")
        Log.d("GroupChat", "群类型: ${groupInfo.value?.groupType}, 用户角色: ${myRole.value}")
        // The menu is hidden before the callback runs, whatever that callback then does.
        showMenu.value = false
        // The group name is empty while group info has not loaded.
        onShowBotManagement.invoke(groupId, groupInfo.value?.groupName ?: "")
        Log.d("GroupChat", "调用 onShowBotManagement 回调")
    }
}
