/*
 * Confirms clearing a chat by hiding the dialog and then, in the given scope, deleting the peer's
 * messages. Only if that succeeds does it delete the conversation, show a success toast and leave
 * through onBack. A failed message delete shows the error text, or a fallback, and stays on the
 * screen.
 */
package com.syrilia.chat

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.syrilia.chat.im.IMClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClearChatConfirmAction(
    private val scope: CoroutineScope,
    private val showClearChatConfirm: MutableState<Boolean>,
    private val peerId: String,
    private val im: IMClient,
    private val context: Context,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        showClearChatConfirm.value = false
        scope.launch {
            Log.d("ChatDetail", "开始清空会话：$peerId")
            val r = im.deleteC2CMessages(peerId)
            if (!r.first) {
                Log.e("ChatDetail", "清空会话失败：$peerId, 错误: ${r.second}")
                Toast.makeText(context, r.second ?: "清空会话失败", Toast.LENGTH_LONG).show()
                // Stop here so the conversation and the screen stay when messages were not
                // deleted.
                return@launch
            }
            Log.d("ChatDetail", "清空聊天记录成功：$peerId")
            val deleteConvResult = im.deleteConversationC2C(peerId)
            if (deleteConvResult.first) {
                Log.d("ChatDetail", "删除会话成功：$peerId")
            } else {
                Log.e("ChatDetail", "删除会话失败：${deleteConvResult.second}")
            }
            // Shown whether or not the conversation delete succeeded; only the log line differs.
            Toast.makeText(context, "清空会话成功", Toast.LENGTH_SHORT).show()
            onBack()
        }
    }
}
