/*
 * Holds one group's list data: counts default to zero, flags to false, optional text to null.
 */
package com.syrilia.chat

data class GroupUi(
    val groupId: String,
    val groupName: String,
    val faceUrl: String?,
    val memberCount: Int = 0,
    val unreadCount: Long = 0,
    val groupType: String? = null,
    val atMe: Boolean = false,
    val atAll: Boolean = false,
    val lastMessage: String? = null,
    val lastMessageTime: Long = 0L
)
