/*
 * Clears the shared pending-delete message state, so any UI observing it sees no message awaiting
 * deletion.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.tencent.imsdk.v2.V2TIMMessage

internal class ClearPendingDeleteAction(private val pendingDelete: MutableState<V2TIMMessage?>) : () -> Unit {
    override fun invoke() = onClick()

    fun onClick() {
        pendingDelete.value = null
    }
}
