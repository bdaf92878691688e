/*
 * Wraps the picker launcher as a no-argument click handler that starts a selection limited to
 * image MIME types.
 */
package com.syrilia.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

// Opens the image picker
class PickImagesClick(
    private val pickImages: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>
) : () -> Unit {
    override fun invoke() {
        pickImages.launch("image/*")
    }
}
