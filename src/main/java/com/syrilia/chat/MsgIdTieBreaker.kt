/*
 * Wraps a message comparator and compares msgID strings only when the base returns 0.
 */
package com.syrilia.chat

import com.tencent.imsdk.v2.V2TIMMessage

/**
 * Same as ThenByMsgId: base first, then msgID order with nulls first.
 */
private class MsgIdTieBreaker(private val base: Comparator<V2TIMMessage>) : Comparator<V2TIMMessage> {
    override fun compare(a: V2TIMMessage, b: V2TIMMessage): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        val aId = a.msgID ?: ""
        val bId = b.msgID ?: ""
        // The comparison is lexicographic: "10" sorts before "9".
        return aId.compareTo(bId)
    }
}
