package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.tencent.imsdk.v2.V2TIMMessage

/**
 * Only marks the message as pending deletion; nothing is deleted here.
 */
class DeleteMessageAction(private val m: V2TIMMessage, private val pendingDelete: MutableState<V2TIMMessage?>) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = m
    }

}
