package com.syrilia.chat

import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.ImUserProfile

/**
 * Friend list item for UI rendering.
 */
data class FriendUi(
    val profile: ImUserProfile,
    val backend: UserItem?,
    val remark: String?,
    val displayName: String,
    val sortKey: String,
    val avatar: String?
)
