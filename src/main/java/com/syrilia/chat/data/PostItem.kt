/*
 * Holds one post with its ids, an optional author profile, text, images and tags as raw JSON
 * strings, a separate tags list, counters that default to zero, and visibility flags.
 */
package com.syrilia.chat.data

/**
 * Only post_id, author_uid, content and created_at have no default.
 */
data class PostItem(
    val post_id: String,
    val author_uid: String,
    val author_uuid: Int? = null,
    val username: String? = null,
    val avatar_url: String? = null,
    val content: String,
    val images_json: String? = null,
    val tags_json: String? = null,
    val tags: List<String>? = null,
    val like_count: Int = 0,
    val comment_count: Int = 0,
    val view_count: Int = 0,
    val geo: String? = null,
    val visibility: String? = null,
    val is_anonymous: Boolean = false,
    val show_location: Boolean = false,
    val created_at: String
)
