/*
 * Holds pending navigation requests as observable state flows, filled either from intent extras in
 * acceptIntent or from the direct open calls. Each consume call returns the pending value and
 * resets it to null, so a request is acted on once. Blank IDs and tabs are ignored, which leaves
 * any earlier pending value in place.
 */
package com.syrilia.chat

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 处理页面打开意图，保存待消费的导航状态。
 */
object ChatNavState {
    private val _openTab = MutableStateFlow<String?>(null)
    val openTab: StateFlow<String?> = _openTab.asStateFlow()

    private val _chatSubTab = MutableStateFlow<Int?>(null)
    val chatSubTab: StateFlow<Int?> = _chatSubTab.asStateFlow()

    private val _openPeerId = MutableStateFlow<String?>(null)
    val openPeerId: StateFlow<String?> = _openPeerId.asStateFlow()

    private val _openGroupId = MutableStateFlow<String?>(null)
    val openGroupId: StateFlow<String?> = _openGroupId.asStateFlow()

    /**
     * Unlike the other flows, this is a lasting flag with no consume call.
     */
    private val _immersive = MutableStateFlow(false)
    val immersive: StateFlow<Boolean> = _immersive.asStateFlow()

    fun acceptIntent(intent: Intent?) {
        if (intent == null) return
        intent.getStringExtra("open_tab")?.takeIf { it.isNotBlank() }?.let { _openTab.value = it }
        // The -1 default means only 0, 1 or 2 are stored; a missing extra or a value such as 5
        // keeps the previous sub-tab.
        when (intent.getIntExtra("chat_subtab", -1)) {
            0, 1, 2 -> _chatSubTab.value = intent.getIntExtra("chat_subtab", -1)
        }
        intent.getStringExtra("open_peer_id")?.takeIf { it.isNotBlank() }?.let { _openPeerId.value = it }
        intent.getStringExtra("open_group_id")?.takeIf { it.isNotBlank() }?.let { _openGroupId.value = it }
    }

    fun openChatTab(subTab: Int? = null) {
        _openTab.value = "chat"
        // A null subTab keeps any pending sub-tab rather than clearing it.
        subTab?.let { _chatSubTab.value = it }
    }

    fun openPeer(peerId: String) {
        if (peerId.isBlank()) return
        _openTab.value = "chat"
        _openPeerId.value = peerId
    }

    fun openGroup(groupId: String) {
        if (groupId.isBlank()) return
        _openTab.value = "chat"
        _openGroupId.value = groupId
    }

    fun setImmersive(enabled: Boolean) {
        _immersive.value = enabled
    }

    /**
     * Reads, then clears; a second call returns null until a new request arrives.
     */
    fun consumeOpenTab(): String? = _openTab.value.also { _openTab.value = null }

    fun consumeChatSubTab(): Int? = _chatSubTab.value.also { _chatSubTab.value = null }

    fun consumePeer(): String? = _openPeerId.value.also { _openPeerId.value = null }

    fun consumeGroup(): String? = _openGroupId.value.also { _openGroupId.value = null }
}
