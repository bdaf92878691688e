/*
 * Deletes the selected conversation in a coroutine on the given scope, so invoke returns before
 * the work ends. Group chats are deleted through the IM client directly; one-to-one chats are
 * first cleared through the API. After either branch, loadConversations is called with the shared
 * list and state to refresh it.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.RemarkManager
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearConversationAction(
    private val scope: CoroutineScope,
    private val isGroup: Boolean,
    private val im: IMClient,
    private val api: ApiService,
    private val selectedPeerId: MutableState<String?>,
    private val err: MutableState<String?>,
    private val userCache: Map<String, UserItem>,
    private val remarkManager: RemarkManager,
    private val loading: MutableState<Boolean>,
    private val me: MeResp?,
    private val pinManager: ConversationPinManager,
    private val list: MutableState<List<ConvUi>>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val selectedConv: MutableState<ConvUi?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                if (isGroup) {
                    // A null selectedPeerId throws here. The catch writes its message to err, and
                    // the finally still resets the dialog.
                    val groupId = selectedPeerId.value!!
                    im.deleteConversationGroup(groupId)
                } else {
                    val peerId = selectedPeerId.value!!
                    val resp = api.imClearC2C(mapOf("peer_user_id" to peerId))
                    // Only code 0 removes the local IM conversation. Any other code leaves it in
                    // place and puts the server's msg in err.
                    if (resp.code == 0) {
                        im.deleteConversationC2C(selectedPeerId.value!!)
                    } else {
                        err.value = resp.msg
                    }
                }
                loadConversations(scope, im, api, userCache, remarkManager, loading, err, me, pinManager, list)
            } catch (e: Exception) {
                err.value = e.message
            } finally {
                // This runs on success and on failure alike, so the dialog is closed and no stale
                // selection is left behind.
                showDeleteDialog.value = false
                selectedPeerId.value = null
                selectedConv.value = null
            }
        }
    }
}
