/*
 * Builds the click handler for an invite prompt. It closes the prompt, marks work as started, and
 * invites one user to the group in scope. It then reports the error text, or a success line with
 * the cached username, and always marks work as finished.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
fun InviteUserClick(
    scope: CoroutineScope,
    userId: String,
    showConfirm: MutableState<String?>,
    im: IMClient,
    groupId: String,
    userCache: SnapshotStateMap<String, UserItem>,
    onWorkingChange: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onSuccess: (String) -> Unit
): () -> Unit {
    return {
        // Clear the pending prompt before the network call so it closes immediately.
        showConfirm.value = null
        onWorkingChange(true)
        scope.launch {
            // r.first picks the branch; a null r.second on failure falls back to the default
            // failure text.
            val r = im.inviteToGroup(groupId, listOf(userId))
            if (!r.first) onError(r.second ?: "添加失败")
            else {
                val u = userCache[userId]
                // Falls back to the raw id when the user isn't cached.
                onSuccess("添加成功：" + (u?.username ?: userId))
            }
            // Reached on both the failure and the success branch.
            onWorkingChange(false)
        }
    }
}
