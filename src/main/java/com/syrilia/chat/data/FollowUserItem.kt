/*
 * Immutable user record with followed_at; vip_level defaults to 0 but also accepts null.
 */
package com.syrilia.chat.data

data class FollowUserItem(
    val uid: String,
    val uuid: Int,
    val username: String,
    val avatar_url: String? = null,
    val vip_level: Int? = 0,
    val followed_at: String
)
