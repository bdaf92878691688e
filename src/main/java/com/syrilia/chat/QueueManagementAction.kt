/*
 * Closes the menu, builds the queue-management page address from the group id and current token,
 * and passes it to the callback.
 */
package com.syrilia.chat

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.net.URLEncoder

internal class QueueManagementAction(
    private val groupId: String,
    private val onShowQueueManagement: (String) -> Unit,
    private val showMenu: MutableState<Boolean>,
    private val token: State<String?>
) : () -> Unit {
    override fun invoke() {
        Log.d("GroupChat", "点击排麦管理按钮")
        showMenu.value = false
        // Encoding keeps the id from breaking the query string; for example, a b&c becomes
        // a+b%26c.
        val encodedGroupId = URLEncoder.encode(groupId, "UTF-8")
        // A missing token is sent as an empty value.
        val currentToken = token.value ?: ""
        val url = "https://admin.example/web/stats/daily?token=${currentToken}&group_id=${encodedGroupId}"
        // The token is masked so it never reaches the log
        Log.d("GroupChat", "排麦管理 URL: ${url.replace("token=$currentToken", "token=***")}")
        onShowQueueManagement.invoke(url)
    }
}
