/*
 * Orders messages by ascending timestamp, with equal timestamps comparing as zero.
 */
package com.syrilia.chat

import com.tencent.imsdk.v2.V2TIMMessage

/**
 * 按 V2TIMMessage 时间戳升序比较
 */
internal class TimestampComparator : Comparator<V2TIMMessage> {
    override fun compare(m1: V2TIMMessage, m2: V2TIMMessage): Int =
        compareValues(m1.timestamp, m2.timestamp)
}
