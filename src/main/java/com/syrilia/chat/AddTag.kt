package com.syrilia.chat

import androidx.compose.runtime.MutableState

// Adds the typed tag (at most five tags) and clears the input
class AddTag(
    private val tagInput: MutableState<String>,
    private val tags: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // Blank input or five existing tags leaves tags and input unchanged.
        if (postComposeTagInput(tagInput).isNotBlank() && postComposeTags(tags).size < 5) {
            // Duplicate tags are not rejected.
            setPostComposeTags(tags, postComposeTags(tags) + postComposeTagInput(tagInput).trim())
            setPostComposeTagInput(tagInput, "")
        }
    }
}
