/*
 * Describes one recommendation with its type and score, plus an optional post or user.
 */
package com.syrilia.chat.data

data class RecommendationItem(
    val type: String,
    val score: Double,
    val reason: String?,
    val post: PostItem? = null,
    val user: UserItem? = null
)
