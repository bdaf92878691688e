/*
 * Returns a suspend block that sends both passwords to the API and records any failure message in
 * err.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import kotlinx.coroutines.CoroutineScope

private fun MePageChangePassword(
    api: ApiService,
    oldPassword: String,
    newPassword: String,
    showPwd: MutableState<Boolean>,
    err: MutableState<String?>
): suspend CoroutineScope.() -> Unit = {
    runCatching {
        val r = api.changePassword(mapOf("old_password" to oldPassword, "new_password" to newPassword))
        // Only code 0 hides the dialog; any other code keeps it open and shows the server's
        // message.
        if (r.code == 0) showPwd.value = false else err.value = r.msg
    }.onFailure { err.value = it.message }
}
