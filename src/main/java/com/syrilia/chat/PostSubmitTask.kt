/*
 * Submits a new post. Each picked image URI is copied into a cache temp file and uploaded one at a
 * time as a multipart part, and its returned URL is collected. The text, URLs, mapped visibility,
 * both flags and any tags and location then go to createPost. Success shows a toast and calls
 * onPosted, while a nonzero code or any exception goes to onError. The posting flag brackets the
 * whole run.
 */
package com.syrilia.chat

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class PostSubmitTask(
    private val context: android.content.Context,
    private val api: com.syrilia.chat.data.ApiService,
    private val onPosted: () -> Unit,
    private val onError: (String) -> Unit,
    private val posting: MutableState<Boolean>,
    private val uris: MutableState<List<Uri>>,
    private val text: MutableState<String>,
    private val visibility: MutableState<String>,
    private val isAnonymous: MutableState<Boolean>,
    private val showLocation: MutableState<Boolean>,
    private val tags: MutableState<List<String>>
) {
    suspend fun submit() {
        // Set before any upload so the rest of the screen sees the submission as in progress; the
        // finally block always clears it.
        posting.value = true
        try {
            // URLs are appended in the order of uris, so the post keeps the order the images were
            // picked in.
            val imageUrls = mutableListOf<String>()

            // Each picked image is copied to a temp file and uploaded before the post is created
            uris.value.forEach { uri ->
                val inputStream = context.contentResolver.openInputStream(uri)
                // createTempFile gives each image its own unique name under cacheDir, so several
                // images never overwrite one another.
                val file = File.createTempFile("post_", ".jpg", context.cacheDir)
                inputStream?.use { input: java.io.InputStream ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }

                val body: RequestBody = file.asRequestBody("image/*".toMediaTypeOrNull())
                // The form field is named image and carries the temp file's name as the filename.
                val part = MultipartBody.Part.createFormData("image", file.name, body)

                // The copy is deleted once the request ends, whether it answered or threw.
                val resp = try { api.uploadSquareImage(part) } finally { file.delete() }
                val url = resp.data?.url
                // A nonzero code or a null or blank URL counts as a failed upload. The throw skips
                // the remaining images and the post, and lands in the catch below.
                if (resp.code != 0 || url.isNullOrBlank()) {
                    throw RuntimeException(resp.msg ?: "图片上传失败")
                }
                imageUrls += url
            }

            // Keys are the display labels held in the visibility state; the server gets the
            // English value, so 好友可见 is sent as friends.
            val visibilityMap = mapOf(
                "公开可见" to "public",
                "好友可见" to "friends",
                "仅自己可见" to "private"
            )
            // A label not in the map, including an empty one, falls back to "public".
            val postData = mutableMapOf<String, Any>(
                "content" to text.value,
                "images" to imageUrls,
                "visibility" to (visibilityMap[visibility.value] ?: "public"),
                "is_anonymous" to isAnonymous.value,
                "show_location" to showLocation.value
            )

            // The tags key is sent only when there is at least one tag.
            if (tags.value.isNotEmpty()) {
                postData["tags"] = tags.value
            }

            if (showLocation.value) {
                // The location is a fixed placeholder text whenever showLocation is on; no real
                // position is read.
                postData["location"] = "未知位置"
            }

            val result = api.createPost(postData)
            // Only code 0 counts as posted; a nonzero code with a null msg shows the default
            // failure text.
            if (result.code == 0) {
                Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show()
                onPosted()
            } else {
                onError(result.msg ?: "发布失败")
            }
        } catch (e: Exception) {
            // Upload errors and request exceptions both end here. A null message falls back to the
            // default text.
            onError(e.message ?: "发布失败")
        } finally {
            posting.value = false
        }
    }
}
