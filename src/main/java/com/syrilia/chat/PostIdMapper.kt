/*
 * Singleton function object that returns a post's post_id string.
 */
package com.syrilia.chat

import com.syrilia.chat.data.PostItem

internal object PostIdMapper : (PostItem) -> String {
    override fun invoke(it: PostItem): String = it.post_id
}
