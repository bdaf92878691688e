package com.syrilia.chat.im

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Conversation list, read marks and deletion; conversation ids are "c2c_<user>" and "group_<id>". */
class ImConversationManager(private val stateManager: ImStateManager) {

    suspend fun getConversationList(nextSeq: Long, count: Int): Triple<Long, Boolean, List<V2TIMConversation>> =
        suspendCancellableCoroutine { cont ->
            V2TIMManager.getConversationManager().getConversationList(nextSeq, count,
                object : V2TIMValueCallback<V2TIMConversationResult> {
                    override fun onSuccess(r: V2TIMConversationResult?) {
                        cont.resume(Triple(r?.nextSeq ?: 0L, r?.isFinished ?: true, r?.conversationList ?: emptyList()))
                    }
                    override fun onError(code: Int, desc: String?) = cont.resume(Triple(0L, true, emptyList()))
                })
        }

    suspend fun markC2CRead(peerId: String) {
        val (ok, _) = call { V2TIMManager.getMessageManager().markC2CMessageAsRead(peerId, it) }
        if (ok) stateManager.incrementConvTick()
    }

    suspend fun deleteConversationC2C(peerId: String): Pair<Boolean, String?> = delete("c2c_$peerId")

    suspend fun deleteConversationGroup(groupId: String): Pair<Boolean, String?> = delete("group_$groupId")

    private suspend fun delete(conversationId: String): Pair<Boolean, String?> =
        call { V2TIMManager.getConversationManager().deleteConversation(conversationId, it) }
            .also { if (it.first) stateManager.incrementConvTick() }

    private suspend fun call(block: (V2TIMCallback) -> Unit): Pair<Boolean, String?> =
        suspendCancellableCoroutine { cont ->
            block(object : V2TIMCallback {
                override fun onSuccess() = cont.resume(true to null)
                override fun onError(code: Int, desc: String?) = cont.resume(false to "[$code] ${desc ?: "failed"}")
            })
        }
}
