/*
 * Wraps a base message comparator and breaks its ties by ascending seqOrZero() values, leaving the
 * base order intact otherwise.
 */
package com.syrilia.chat

import com.syrilia.chat.groupchat.seqOrZero
import com.tencent.imsdk.v2.V2TIMMessage

internal class ThenBySeq(private val base: Comparator<V2TIMMessage>) : Comparator<V2TIMMessage> {
    override fun compare(a: V2TIMMessage, b: V2TIMMessage): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        return a.seqOrZero().compareTo(b.seqOrZero())
    }
}
