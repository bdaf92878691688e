package com.syrilia.chat.im

import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** The IM session's observable state: unread counters, refresh ticks and message events. */
class ImStateManager {
    /** One revoke: the message, and who revoked it. */
    data class RevokedInfo(val msgId: String, val operatorId: String?, val operatorNick: String?)

    val unreadCount = MutableStateFlow(0L)
    val c2cUnreadCount = MutableStateFlow(0L)
    val groupUnreadCount = MutableStateFlow(0L)
    val convTick = MutableStateFlow(0)
    val profileTick = MutableStateFlow(0)
    val incoming = MutableSharedFlow<V2TIMMessage>(extraBufferCapacity = 64)
    val revokedMsgId = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val revokedInfo = MutableSharedFlow<RevokedInfo>(extraBufferCapacity = 64)

    fun incrementConvTick() { convTick.value++ }
    fun incrementProfileTick() { profileTick.value++ }
    fun updateUnreadCount(count: Long) { unreadCount.value = count }
    fun updateC2CUnreadCount(count: Long) { c2cUnreadCount.value = count }
    fun updateGroupUnreadCount(count: Long) { groupUnreadCount.value = count }

    fun reset() {
        unreadCount.value = 0
        c2cUnreadCount.value = 0
        groupUnreadCount.value = 0
        convTick.value = 0
        profileTick.value = 0
    }
}
