/*
 * Copies the cropped image behind a content URI into a cache file and uploads it as the multipart
 * part "avatar". A zero response code sets a success message and calls onSaved. Any other code
 * shows the server's message, and any thrown error shows a failure text.
 */
package com.syrilia.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

// 上传裁剪后的头像
private suspend fun CoroutineScope.uploadCroppedAvatar(
    loading: MutableState<Boolean>,
    context: Context,
    resultUri: Uri,
    api: ApiService,
    onSaved: () -> Unit,
    msg: MutableState<String>
) {
    loading.value = true
    runCatching {
        val inputStream = context.contentResolver.openInputStream(resultUri)
        val tempFile = File(context.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
        // If openInputStream returns null, the cache file stays empty and is still uploaded.
        FileOutputStream(tempFile).use { output ->
            inputStream?.use { it.copyTo(output) }
        }
        val fileBody = tempFile.asRequestBody("image/*".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("avatar", tempFile.name, fileBody)
        // The copy is deleted once the request ends, whether it answered or threw.
        val resp = try { api.uploadAvatar(part) } finally { tempFile.delete() }
        if (resp.code == 0) {
            msg.value = "头像上传成功"
            onSaved()
        } else {
            msg.value = resp.msg
        }
    }.onFailure {
        msg.value = "上传失败：${it.message}"
    }
    // This line runs after both outcomes because runCatching absorbs thrown errors, so the flag
    // set earlier is cleared.
    loading.value = false
}
