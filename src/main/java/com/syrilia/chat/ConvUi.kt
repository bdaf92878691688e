package com.syrilia.chat

/**
 * UI-facing conversation model.
 */
data class ConvUi(
    val peerId: String,
    val title: String,
    val avatar: String?,
    val lastText: String,
    val lastTime: Long,
    val unread: Long,
    val atMe: Boolean = false,
    val atAll: Boolean = false,
    val vipLevel: Int = 0,
    val isBot: Boolean = false,
    val remark: String? = null,
    val isGroup: Boolean = false,
    val groupType: String? = null,
    val memberCount: Int = 0,
    val isPinned: Boolean = false,    // To indicate pinned status
    val isSystemMsg: Boolean = false  // System message
)
