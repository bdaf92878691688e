package com.syrilia.chat

import androidx.compose.runtime.MutableState

// Removes the given tag from the list
class RemoveTag(
    private val tags: MutableState<List<String>>,
    private val tag: String
) : () -> Unit {
    override fun invoke() {
        // Removes every equal entry, so duplicate tags all disappear together.
        tags.value = tags.value.filter { it != tag }
    }
}
