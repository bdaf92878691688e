/*
 * Keys a message by its msgID, or else by a timestamp-and-sequence string when msgID is null.
 */
package com.syrilia.chat

import com.syrilia.chat.groupchat.seqOrZero
import com.tencent.imsdk.v2.V2TIMMessage

internal object MessageKeySelector : (V2TIMMessage) -> String {
    override fun invoke(m: V2TIMMessage): String =
        m.msgID ?: "ts_${m.timestamp}_${m.seqOrZero()}"
}
