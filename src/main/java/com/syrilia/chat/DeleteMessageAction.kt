/*
 * Two no-argument click handlers for removing a chat message: MarkDeleteMessageAction only stores
 * its message in pendingDelete and deletes nothing, while DeleteMessageAction passes its scope,
 * client, target and shared states to deleteMessageAndUpdate.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MarkDeleteMessageAction(private val m: V2TIMMessage, private val pendingDelete: MutableState<V2TIMMessage?>) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = m
    }

}

internal class DeleteMessageAction(
    private val scope: CoroutineScope,
    private val im: IMClient,
    private val target: V2TIMMessage,
    private val err: MutableState<String?>,
    private val msgs: MutableState<List<V2TIMMessage>>,
    private val pendingDelete: MutableState<V2TIMMessage?>
) : () -> Unit {
    override fun invoke() = onClick()

    /**
     * This does not wait for the launched coroutine to finish, so any changes to err, msgs or
     * pendingDelete come after the click has returned.
     */
    fun onClick() { scope.launch { deleteMessageAndUpdate(im, target, err, msgs, pendingDelete) } }
}
