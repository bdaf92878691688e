/*
 * Orders any elements by V2TIMMessage timestamp, casting each, so non-messages throw.
 */
package com.syrilia.chat

import com.tencent.imsdk.v2.V2TIMMessage

private class CastingTimestampComparator<T> : Comparator<T> {
    override fun compare(m1: T, m2: T): Int =
        compareValues((m1 as V2TIMMessage).timestamp, (m2 as V2TIMMessage).timestamp)
}
