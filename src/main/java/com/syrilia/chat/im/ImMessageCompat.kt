/*
 * Builds recall notice text and reads id, sequence and recall state from a Tencent IM
 * V2TIMMessage, mostly through reflection, so that a missing getter or constant gives null or
 * false instead of an exception. isRevoked tries three signals in turn: the status compared with
 * recall status constants, then an isRevoked or getIsRevoked getter, then whether revoker info is
 * present. msgIdOf and seqOf each try two getter names. The object keeps no state, so every call
 * looks up its methods and fields again.
 */
package com.syrilia.chat.im

import com.tencent.imsdk.v2.V2TIMMessage

object ImMessageCompat {

    /**
     * A blank revoker name becomes a placeholder, and a missing sender id gives the generic text.
     * When the sender is the current user, "你" is used as the target unless the revoker is already
     * "你". For example, revoker "A" with sender and self both "u1" gives "A 撤回了 你 的一条消息".
     * Otherwise the sender name is used, falling back to the sender id.
     */
    fun buildRevokeTip(revokerName: String, senderId: String?, senderName: String?, selfUserId: String?): String {
        val safeRevoker = revokerName.ifBlank { "有人" }
        if (senderId.isNullOrBlank()) return "$safeRevoker 撤回了一条消息"
        if (selfUserId != null && senderId == selfUserId) {
            return when (safeRevoker) {
                "你" -> "你 撤回了一条消息"
                else -> "$safeRevoker 撤回了 你 的一条消息"
            }
        }
        val target = when {
            !senderName.isNullOrBlank() -> senderName
            else -> senderId
        }
        return "$safeRevoker 撤回了 $target 的一条消息"
    }

    /**
     * Any Throwable, errors included, is turned into null.
     */
    fun senderId(m: V2TIMMessage): String? = try { m.sender } catch (_: Throwable) { null }

    /** 反射拿消息状态：优先反射 getStatus()，失败再直接调用 getStatus() */
    private fun getStatus(msg: V2TIMMessage): Int? {
        return try {
            val m = msg.javaClass.getMethod("getStatus")
            val v = m.invoke(msg)
            // If the reflective call succeeds but does not return an Int, the result is null and
            // the direct getter is not tried.
            v as? Int
        } catch (_: Exception) {
            try {
                msg.status
            } catch (_: Exception) {
                null
            }
        }
    }

    /** 反射拿本地撤回常量值：无该常量返回 null */
    private fun getLocalRevokedConst(): Int? {
        return try {
            val f = V2TIMMessage::class.java.getField("V2TIM_MSG_STATUS_LOCAL_REVOKED")
            f.getInt(null)
        } catch (_: Exception) {
            null
        }
    }

    /** 反射拿“是否为撤回态”的常量，按候选名逐个尝试，缺失的跳过 */
    private fun getRevokedConstList(): List<Int> {
        val candidates = listOf(
            "V2TIM_MSG_STATUS_LOCAL_REVOKED",
            "V2TIM_MSG_STATUS_REVOKED"
        )
        val out = ArrayList<Int>()
        for (name in candidates) {
            try {
                val f = V2TIMMessage::class.java.getField(name)
                out.add(f.getInt(null))
            } catch (_: Exception) { /* ignore */ }
        }
        return out
    }

    /**
     * runCatching is inline, so each return inside it exits msgIdOf directly. A blank id or an
     * exception falls through to the next step.
     */
    fun msgIdOf(msg: V2TIMMessage): String? {
        // 1) 反射候选：优先 getMsgID，其次 getMsgId
        runCatching {
            val cand = msg.javaClass.methods.firstOrNull {
                it.name == "getMsgID" && it.parameterTypes.isEmpty()
            } ?: msg.javaClass.methods.firstOrNull {
                it.name == "getMsgId" && it.parameterTypes.isEmpty()
            }
            val v = cand?.invoke(msg) as? String
            if (!v.isNullOrBlank()) return v
        }

        // 2) 直接调用 getMsgID()
        runCatching {
            val s = msg.msgID
            if (!s.isNullOrBlank()) return s
        }

        return null
    }

    fun seqOf(msg: V2TIMMessage): Long? {
        return runCatching {
            val cand = msg.javaClass.methods.firstOrNull {
                it.name == "getSeq" && it.parameterTypes.isEmpty()
            } ?: msg.javaClass.methods.firstOrNull {
                it.name == "getMsgSeq" && it.parameterTypes.isEmpty()
            }
            // Long, Int and Short values are widened to Long, and any other type gives null.
            when (val v = cand?.invoke(msg)) {
                is Long -> v
                is Int -> v.toLong()
                is Short -> v.toLong()
                else -> null
            }
        }.getOrNull()
    }

    fun isRevoked(msg: V2TIMMessage): Boolean {
        val st = getStatus(msg)
        val revokedConsts = getRevokedConstList()
        // This check runs only when a status was read and at least one recall constant exists on
        // the class.
        if (st != null && revokedConsts.isNotEmpty() && st in revokedConsts) return true

        val byIsRevoked = try {
            (msg.javaClass.methods.firstOrNull { it.name == "isRevoked" && it.parameterTypes.isEmpty() }
                ?: msg.javaClass.methods.firstOrNull { it.name == "getIsRevoked" && it.parameterTypes.isEmpty() })
                ?.invoke(msg) as? Boolean ?: false
        } catch (_: Exception) { false }
        if (byIsRevoked) return true

        return try {
            // Any non-null revoker info counts as a recall.
            msg.javaClass.getMethod("getRevokerInfo").invoke(msg) != null
        } catch (_: Exception) {
            false
        }
    }

    private fun extractRevokerNick(msg: V2TIMMessage): String? {
        return try {
            val info = msg.javaClass.getMethod("getRevokerInfo").invoke(msg) ?: return null
            val nick = info.javaClass.getMethod("getNickName").invoke(info) as? String
            nick?.takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }
    }

    fun revokeTipText(msg: V2TIMMessage, operatorNick: String? = null): String {
        // An explicit nick wins over the revoker info nickname. The literal "消息" is the fallback
        // that selects the generic text.
        val op = operatorNick?.takeIf { it.isNotBlank() } ?: extractRevokerNick(msg) ?: "消息"
        return if (op == "消息") "消息已撤回" else "$op 撤回了一条消息"
    }
}
