/*
 * Sends the five profile fields held in Compose state to the API in one update call, and reports
 * the outcome through the shared saving and msg state.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService

/** 提交 5 个资料字段；成功时回调 onSaved，否则把错误信息写入 msg。 */
internal class ProfileSaveAction(
    private val saving: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val api: ApiService,
    private val onSaved: () -> Unit,
    private val username: MutableState<String>,
    private val bio: MutableState<String>,
    private val gender: MutableState<String>,
    private val birthday: MutableState<String>,
    private val location: MutableState<String>,
) {
    suspend fun save() {
        // Clearing msg first keeps an error from an earlier attempt from showing during a new
        // save.
        saving.value = true; msg.value = null
        try {
            val r = api.updateProfile(
                mapOf(
                    "username" to username.value,
                    "bio" to bio.value,
                    "gender" to gender.value,
                    "birthday" to birthday.value,
                    "location" to location.value,
                ),
            )
            // A code of 0 counts as success; any other code puts the server's message in msg and
            // skips onSaved.
            if (r.code == 0) onSaved() else msg.value = r.msg
        } catch (e: Throwable) {
            // Any thrown error lands here, and its message may itself be null.
            msg.value = e.message
        }
        // Reached on success and on failure, because the catch absorbs every Throwable.
        saving.value = false
    }
}
