package com.syrilia.chat

import android.net.Uri
import androidx.compose.runtime.MutableState

// Removes the picked image at the given position
class RemovePickedImage(
    private val urisState: MutableState<List<Uri>>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // Matches by position, so equal URIs elsewhere stay; an out-of-range index changes
        // nothing.
        urisState.value = urisState.value.filterIndexed { i, _ -> i != index }
    }
}
