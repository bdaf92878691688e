/*
 * Uploads the picked image as a multipart "avatar" part, reads "avatar_url" from the response,
 * sets it as the IM group's avatar and then calls refresh with the dialog's state holders.
 * uploadingAvatar stays true for the whole attempt and is cleared in finally.
 */
package com.syrilia.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

// Uploads the picked image, then sets the returned URL as the group's avatar in IM.
internal suspend fun uploadGroupAvatar(
    uri: Uri,
    context: Context,
    api: ApiService,
    im: IMClient,
    groupId: String,
    uploadingAvatar: MutableState<Boolean>,
    err: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    info: MutableState<V2TIMGroupInfo?>,
    members: MutableState<List<GroupMember>>,
    editingAnnouncement: MutableState<String>,
    editingGroupName: MutableState<String>
) {
    // Clearing err first keeps a message from an earlier attempt from showing during this one.
    uploadingAvatar.value = true; err.value = null
    try {
        val file = uriToFile(uri, context)
        // This early return still runs finally, so the spinner resets, but no error is shown.
        if (file == null) return
        val reqBody = file.asRequestBody("image/*".toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("avatar", file.name, reqBody)
        val resp = api.uploadGroupAvatar(part)
        if (resp.code == 0) {
            // A response without "avatar_url" leaves err null and changes nothing.
            val data = resp.data as Map<*, *>?
            val url = data?.get("avatar_url") as String?
            if (url != null) {
                val r = im.setGroupAvatar(groupId, url)
                // The pair's first value is the success flag, and its second is the failure
                // message.
                if (r.first) {
                    refresh(scope, loading, err, im, groupId, info, members, editingAnnouncement, editingGroupName)
                } else {
                    err.value = r.second
                }
            }
        } else {
            err.value = resp.msg
        }
    } catch (e: Exception) {
        // Catches failures from file conversion, the network call and the casts.
        err.value = e.message
    } finally {
        uploadingAvatar.value = false
    }
}
