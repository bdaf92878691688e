/*
 * Orders messages oldest first by timestamp; any non-V2TIMMessage argument makes the cast throw.
 */
package com.syrilia.chat

import com.tencent.imsdk.v2.V2TIMMessage

import java.util.Comparator

class MessageTimestampComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((a as V2TIMMessage).timestamp, (b as V2TIMMessage).timestamp)
    }
}
