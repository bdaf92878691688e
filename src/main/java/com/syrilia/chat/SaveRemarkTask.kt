/*
 * Saves or clears one peer's remark based on the edited text and updates the displayed remark. The
 * dialog closes whether or not the save succeeds.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.RemarkManager

internal class SaveRemarkTask(
    private val remarkManager: RemarkManager?,
    private val peerId: String,
    private val remarkText: MutableState<String>,
    private val currentRemark: MutableState<String?>,
    private val showRemarkDialog: MutableState<Boolean>,
    private val err: MutableState<String?>
) {
    suspend fun execute() {
        try {
            // Blank text such as "  " removes the remark. Otherwise text such as "  hi " is stored
            // and shown as "hi".
            if (remarkText.value.isNotBlank()) {
                // With a null manager nothing is saved, but the local remark still changes.
                remarkManager?.setRemarkAsync(peerId, remarkText.value.trim())
                currentRemark.value = remarkText.value.trim()
            } else {
                remarkManager?.removeRemarkAsync(peerId)
                currentRemark.value = null
            }
            showRemarkDialog.value = false
        } catch (e: Exception) {
            err.value = "设置备注失败：${e.message}"
            showRemarkDialog.value = false
        }
    }
}
