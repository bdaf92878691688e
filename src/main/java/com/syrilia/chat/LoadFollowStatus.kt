/*
 * Fetches whether the viewer already follows a post's author and writes the answer into
 * hasFollowed. It is a suspend function, so it must be called from a coroutine.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.PostItem

internal suspend fun loadFollowStatus(
    post: PostItem,
    me: MeResp?,
    api: ApiService,
    hasFollowed: MutableState<Boolean>
) {
    // Anonymous posts and the viewer's own posts make no request and leave hasFollowed untouched.
    if (post.is_anonymous || me?.uid == post.author_uid) return
    try {
        val r = api.checkFollowStatus(post.author_uid)
        if (r.code == 0 && r.data != null) {
            // A missing or non-Boolean "following" value sets false. An error code or an exception
            // leaves the state as it was.
            hasFollowed.value = (r.data as Map<*, *>)["following"] as? Boolean ?: false
        }
    } catch (_: Exception) {}
}
