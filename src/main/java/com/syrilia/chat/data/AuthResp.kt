/*
 * Immutable record pairing a token with user ids, username and optional avatar_url.
 */
package com.syrilia.chat.data

data class AuthResp(
    val token: String,
    val uuid: Int,
    val uid: String,
    val username: String,
    val avatar_url: String? = null,
    val im_user_id: String
)
