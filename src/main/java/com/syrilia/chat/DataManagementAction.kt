/*
 * Closes the chat menu and hands the group id and name to the bot-management callback.
 */
package com.syrilia.chat

import android.util.Log

import androidx.compose.runtime.MutableState

import com.tencent.imsdk.v2.V2TIMGroupInfo

private class DataManagementAction(
    private val onShowBotManagement: (String, String?) -> Unit,
    private val groupId: String,
    private val showMenu: MutableState<Boolean>,
    private val groupInfo: MutableState<V2TIMGroupInfo?>
) : () -> Unit {
    override fun invoke() {
        Log.d("GroupChat", "点击数据管理按钮")
        showMenu.value = false
        // Unlike BotManagementAction, a missing group name passes through as null instead of
        // empty.
        onShowBotManagement.invoke(groupId, groupInfo.value?.groupName)
    }
}
