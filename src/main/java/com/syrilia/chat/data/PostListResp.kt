/*
 * Wraps one page of posts with its page number and limit.
 */
package com.syrilia.chat.data

data class PostListResp(
    val page: Int,
    val limit: Int,
    val items: List<PostItem>
)
