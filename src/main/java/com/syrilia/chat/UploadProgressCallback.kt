/*
 * Forwards each upload progress value into Compose state, so observers recompose with it.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class UploadProgressCallback(private val uploadProgress: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        uploadProgress.value = progress
    }
}
