package com.syrilia.chat

/**
 * Linked ids and user fields default to null when a notification has none.
 */
data class NotificationItem(
    val type: String,
    val title: String,          // 通知标题
    val content: String,        // 通知内容
    val time: Long,             // 时间戳
    val postId: String? = null, // 关联帖子ID
    val commentId: String? = null, // 关联评论ID
    val userName: String? = null,  // 操作用户名
    val userId: String? = null     // 操作用户ID
)
