/*
 * Submits a profile-completion form as a callable object. Invoking it launches a coroutine that
 * may first upload a cropped avatar, then posts the profile fields. The caller's Compose states
 * carry the loading flag and the status message back to the UI. If no avatar URL comes back, the
 * default avatar URL is sent in its place.
 */
package com.syrilia.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 资料完善提交处理类
 */
class ProfileCompleteSubmit(
    private val scope: CoroutineScope,
    private val context: Context,
    private val tempApi: ApiService,
    private val onCompleted: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val croppedImageUri: MutableState<Uri?>,
    private val nickname: MutableState<String>,
    private val gender: MutableState<String>,
    private val birthday: MutableState<String>,
    private val location: MutableState<String>,
    private val defaultAvatarUrl: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Loading is set and the old message is cleared before any network call.
            loading.value = true
            msg.value = null

            try {
                // 第一步：上传头像
                var avatarUrl: String? = null
                if (croppedImageUri.value != null) {
                    // The timestamp keeps each call's cache file name distinct; the inner finally
                    // deletes it whether the upload succeeds or throws.
                    val tempFile = File(context.cacheDir, "upload_avatar_${System.currentTimeMillis()}.jpg")
                    try {
                        // 将 URI 转换为 MultipartBody.Part
                        val inputStream = context.contentResolver.openInputStream(croppedImageUri.value!!)
                        FileOutputStream(tempFile).use { outputStream ->
                            inputStream?.use { it.copyTo(outputStream) }
                        }
                        val requestBody = tempFile.asRequestBody("image/*".toMediaTypeOrNull())
                        val part = MultipartBody.Part.createFormData("avatar", tempFile.name, requestBody)
                        val r = tempApi.uploadAvatar(part)
                        // A nonzero code or null data is not an error here: avatarUrl stays null
                        // and step two falls back to defaultAvatarUrl.
                        if (r.code == 0 && r.data != null) {
                            avatarUrl = r.data["avatar_url"]
                        }
                    } catch (e: Exception) {
                        msg.value = "头像上传失败：${e.message}"
                        loading.value = false
                        // This ends the coroutine before the profile is submitted; the outer
                        // finally still runs.
                        return@launch
                    } finally {
                        tempFile.delete()
                    }
                }

                // 第二步：提交资料
                val profileData = mutableMapOf<String, Any?>(
                    "username" to nickname.value.takeIf { it.isNotBlank() },
                    "gender" to gender.value,
                    "birthday" to birthday.value.takeIf { it.isNotBlank() },
                    "location" to location.value.takeIf { it.isNotBlank() },
                    "avatar_url" to (avatarUrl ?: defaultAvatarUrl.value)
                )
                // Blank nickname, birthday and location are sent as null values; gender is sent as
                // it stands.
                val r = tempApi.completeProfile(profileData)
                if (r.code == 0) {
                    msg.value = "资料完善成功"
                    // The success message stays visible for 500 ms before onCompleted runs inside
                    // the coroutine.
                    delay(500)
                    onCompleted()
                } else {
                    // The server's message is shown as it is; if it is null, the message is
                    // cleared.
                    msg.value = r.msg
                }
            } catch (e: Exception) {
                msg.value = "网络错误：${e.message}"
            } finally {
                // Runs on every path, including the early return after a failed upload.
                loading.value = false
            }
        }
    }
}
