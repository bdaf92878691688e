package com.syrilia.chat

import com.tencent.imsdk.v2.V2TIMMessage

/**
 * Same ordering as TimestampComparator: ascending timestamp, and ties return 0.
 */
private class TimestampComparator2 : Comparator<V2TIMMessage> {
    override fun compare(a: V2TIMMessage, b: V2TIMMessage): Int {
        return a.timestamp.compareTo(b.timestamp)
    }
}
