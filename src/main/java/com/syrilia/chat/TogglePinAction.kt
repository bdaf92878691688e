/*
 * Toggles the pin on one conversation, keyed by its peerId. It then calls loadConversations with
 * the same scope, clients, cache, pin manager and state holders so that the shared list is rebuilt
 * after the change. The toggle itself is called directly on the caller, not inside a launched
 * coroutine.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.RemarkManager
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient

import kotlinx.coroutines.CoroutineScope

internal class TogglePinAction(
    private val pinManager: ConversationPinManager,
    private val c: ConvUi,
    private val scope: CoroutineScope,
    private val im: IMClient,
    private val api: ApiService,
    private val userCache: Map<String, UserItem>,
    private val remarkManager: RemarkManager,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val me: MeResp?,
    private val list: MutableState<List<ConvUi>>
) : () -> Unit {
    override fun invoke() {
        // Toggling comes first, so the pinManager passed to loadConversations already holds the
        // new pin state.
        pinManager.togglePin(c.peerId)
        loadConversations(scope, im, api, userCache, remarkManager, loading, err, me, pinManager, list)
    }
}
