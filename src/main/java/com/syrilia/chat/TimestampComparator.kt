package com.syrilia.chat

import com.tencent.imsdk.v2.V2TIMMessage

/**
 * 按 V2TIMMessage 时间戳升序比较
 */
internal class TimestampComparator<T> : Comparator<T> {
    /**
     * Each element is cast to V2TIMMessage; any other type throws ClassCastException.
     */
    override fun compare(m1: T, m2: T): Int =
        compareValues((m1 as V2TIMMessage).timestamp, (m2 as V2TIMMessage).timestamp)
}
