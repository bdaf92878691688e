/*
 * Copies the picked image into a cache temp file, uploads it as the "avatar" multipart part, and
 * on a zero response code reloads the profile through load.
 */
package com.syrilia.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun uploadCroppedAvatar(
  context: Context,
  uri: Uri,
  api: ApiService,
  loading: MutableState<Boolean>,
  err: MutableState<String?>,
  me: MutableState<MeResp?>
) {
  // Any exception from the resolver, the file copy or the upload lands in onFailure, which sets
  // err to its message or a fallback string.
  runCatching {
    val stream = context.contentResolver.openInputStream(uri)
    val tmp = File.createTempFile("avatar_cropped_", ".jpg", context.cacheDir)
    stream?.use { input ->
      FileOutputStream(tmp).use { output ->
        input.copyTo(output)
      }
    }
    val body = tmp.asRequestBody("image/*".toMediaTypeOrNull())
    val part = MultipartBody.Part.createFormData("avatar", tmp.name, body)
    // The copy is deleted once the request ends, whether it answered or threw.
    val r = try { api.uploadAvatar(part) } finally { tmp.delete() }
    // A nonzero code puts the server's msg into err and skips load.
    if (r.code != 0) err.value = r.msg else load(loading, err, api, me)
  }.onFailure { e ->
    err.value = e.message ?: "上传失败"
  }
}
