/*
 * Sorts messages by ascending timestamp alone; messages sharing a timestamp need a tie-breaker for
 * a fixed order.
 */
package com.syrilia.chat

import com.tencent.imsdk.v2.V2TIMMessage

/**
 * Orders messages oldest first; equal timestamps compare as 0.
 */
private class OldestFirstComparator : Comparator<V2TIMMessage> {
    override fun compare(a: V2TIMMessage, b: V2TIMMessage): Int {
        return a.timestamp.compareTo(b.timestamp)
    }
}
