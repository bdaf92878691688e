/*
 * Fetches whether the viewer has liked a post and stores the result in hasLiked.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.PostItem

internal suspend fun loadLikedStatus(
    api: ApiService,
    post: PostItem,
    hasLiked: MutableState<Boolean>
) {
    try {
        val r = api.checkLikeStatus(post.post_id)
        if (r.code == 0 && r.data != null) {
            // A missing "liked" key sets false. A failed call keeps the previous value.
            hasLiked.value = r.data["liked"] ?: false
        }
    } catch (_: Exception) {}
}
