package com.syrilia.chat

import androidx.compose.runtime.MutableState

// Adds the typed tag (at most five tags) and clears the input
class AddTag(
    private val tagInput: MutableState<String>,
    private val tags: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // Blank input or five existing tags leaves tags and input unchanged.
        if (tagInput.value.isNotBlank() && tags.value.size < 5) {
            // Duplicate tags are not rejected.
            tags.value = tags.value + tagInput.value.trim()
            tagInput.value = ""
        }
    }
}
