package com.syrilia.chat

import androidx.compose.runtime.MutableState

private class UploadProgressCallback(
    private val uploadProgress: MutableState<Int>
) : Function1<Int, Unit> {
    override fun invoke(progress: Int) {
        // The progress value is stored as given, without clamping or validation.
        uploadProgress.value = progress
    }
}
