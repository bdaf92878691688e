/*
 * Reports an "update" action for the current version_id to the API; any failure, including a null
 * updateInfo tripping !!, is silently ignored.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.AppUpdateInfo

private suspend fun recordUpdateActionRequest(
    api: ApiService,
    updateInfo: MutableState<AppUpdateInfo?>
) {
    try {
        api.recordUpdateAction(
            mapOf("version_id" to updateInfo.value!!.version_id, "action" to "update")
        )
    } catch (_: Exception) { }
}
