/*
 * Opens the image viewer by storing the URL to show and then setting the flag that displays the
 * viewer.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class ViewImageAction(
    private val viewingImageUrl: MutableState<String?>,
    private val showImageViewer: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(imageUrl: String) {
        viewingImageUrl.value = imageUrl
        showImageViewer.value = true
    }
}
