/*
 * Binds one message to a long-press callback. A press stores that message in the shared
 * pendingDelete state, replacing whatever message was stored there before.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.tencent.imsdk.v2.V2TIMMessage

/**
 * Long-press handler that marks the message as pending deletion; the offset is ignored.
 */
class PendingDeleteLongPress(private val m: V2TIMMessage, private val pendingDelete: MutableState<V2TIMMessage?>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        pendingDelete.value = m
    }

}
