/*
 * Immutable comment record linking post_id to its author; user_uuid, username and avatar_url
 * default to null.
 */
package com.syrilia.chat.data

data class CommentItem(
    val comment_id: String,
    val post_id: String,
    val user_uid: String,
    val user_uuid: Int? = null,
    val username: String? = null,
    val avatar_url: String? = null,
    val content: String,
    val created_at: String
)
