/*
 * On long press, stores the message in selectedMessage and sets showMessageMenu to true; an
 * earlier selection is simply replaced.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.tencent.imsdk.v2.V2TIMMessage

/**
 * 处理长按消息选中逻辑：记录选中的消息并显示消息菜单
 */
class MessageSelectHandler(
    private val selectedMessage: MutableState<V2TIMMessage?>,
    private val showMessageMenu: MutableState<Boolean>
) : (V2TIMMessage) -> Unit {
    
    override fun invoke(msg: V2TIMMessage) {
        selectedMessage.value = msg
        showMessageMenu.value = true
    }
}
