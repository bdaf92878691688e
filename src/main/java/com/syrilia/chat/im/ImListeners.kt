package com.syrilia.chat.im

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback

/** The SDK listeners of a logged-in session: they feed ImStateManager and post notifications. */
class ImListeners(
    private val stateManager: ImStateManager,
    private val profileManager: ImProfileManager,
    private val notificationManager: ImNotificationManager,
    private val groupManager: ImGroupManager,
) {
    fun createConversationListener(): V2TIMConversationListener = object : V2TIMConversationListener() {
        override fun onNewConversation(conversationList: List<V2TIMConversation>) = refresh()
        override fun onConversationChanged(conversationList: List<V2TIMConversation>) = refresh()
        override fun onTotalUnreadMessageCountChanged(totalUnreadCount: Long) =
            stateManager.updateUnreadCount(totalUnreadCount)
    }

    fun createMessageListener(): V2TIMAdvancedMsgListener = object : V2TIMAdvancedMsgListener() {
        override fun onRecvNewMessage(msg: V2TIMMessage) {
            stateManager.incoming.tryEmit(msg)
            stateManager.incrementConvTick()
            if (!msg.isSelf) notify(msg)
        }

        override fun onRecvMessageRevoked(msgID: String, operateUser: V2TIMUserFullInfo?, reason: String?) {
            stateManager.revokedMsgId.tryEmit(msgID)
            stateManager.revokedInfo.tryEmit(
                ImStateManager.RevokedInfo(msgID, operateUser?.userID, operateUser?.nickName))
            stateManager.incrementConvTick()
        }
    }

    private fun notify(msg: V2TIMMessage) {
        val sender = msg.nickName?.takeIf { it.isNotBlank() }
            ?: profileManager.getCachedProfile(msg.sender ?: "")?.nickName ?: msg.sender ?: ""
        val content = when (msg.elemType) {
            V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> msg.textElem?.text ?: ""
            V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> "[图片]"
            V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> "[语音]"
            else -> "[消息]"
        }
        val groupId = msg.groupID
        if (groupId.isNullOrBlank()) {
            notificationManager.showNotification(sender, content, stateManager.unreadCount.value.toInt(), msg.userID, null)
        } else {
            val group = groupManager.getCachedGroupInfo(groupId)?.groupName ?: groupId
            notificationManager.showNotification(group, "$sender: $content", stateManager.unreadCount.value.toInt(), null, groupId)
        }
    }

    /** Recounts the C2C and group unread totals behind the tab badges. */
    private fun refresh() {
        stateManager.incrementConvTick()
        V2TIMManager.getConversationManager().getConversationList(0, 100,
            object : V2TIMValueCallback<V2TIMConversationResult> {
                override fun onSuccess(result: V2TIMConversationResult?) {
                    val list = result?.conversationList ?: emptyList()
                    stateManager.updateC2CUnreadCount(list.filter { it.type == V2TIMConversation.V2TIM_C2C }.sumOf { it.unreadCount.toLong() })
                    stateManager.updateGroupUnreadCount(list.filter { it.type == V2TIMConversation.V2TIM_GROUP }.sumOf { it.unreadCount.toLong() })
                }
                override fun onError(code: Int, desc: String?) {}
            })
    }
}
