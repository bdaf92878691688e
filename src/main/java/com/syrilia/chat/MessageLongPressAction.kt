/*
 * Handles a long press by storing the pressed message in shared state and then raising the flag
 * that opens the message menu.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.tencent.imsdk.v2.V2TIMMessage

internal class MessageLongPressAction(
    private val selectedMessage: MutableState<V2TIMMessage?>,
    private val showMessageMenu: MutableState<Boolean>,
) : (V2TIMMessage) -> Unit {
    override fun invoke(msg: V2TIMMessage) {
        selectedMessage.value = msg
        showMessageMenu.value = true
    }
}
