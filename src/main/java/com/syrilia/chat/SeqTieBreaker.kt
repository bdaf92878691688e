/*
 * Decorates a message comparator so that messages are ordered by ascending seqOrZero only when the
 * base comparator calls them equal.
 */
package com.syrilia.chat

import com.syrilia.chat.groupchat.seqOrZero
import com.tencent.imsdk.v2.V2TIMMessage

/**
 * Same rule as ThenBySeq: base decides first, and ascending seqOrZero breaks ties.
 */
private class SeqTieBreaker(private val base: Comparator<V2TIMMessage>) : Comparator<V2TIMMessage> {
    override fun compare(a: V2TIMMessage, b: V2TIMMessage): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        return a.seqOrZero().compareTo(b.seqOrZero())
    }
}
