package com.syrilia.chat

import androidx.compose.runtime.MutableState

// Stores the typed tag text
class UpdateTagInput(
    private val tagInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Stored exactly as typed; AddTag trims it only when adding a tag.
        tagInput.value = v
    }
}
