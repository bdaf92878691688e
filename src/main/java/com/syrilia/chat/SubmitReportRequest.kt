/*
 * Sends one report for a post and turns the result into toasts and callbacks. It sets a shared
 * submitting flag for the length of the call, which the UI can observe.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService

class SubmitReportRequest(
    private val api: ApiService,
    private val postId: String,
    private val context: Context,
    private val onSuccess: (() -> Unit)?,
    private val onBack: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val selectedReason: MutableState<String?>,
    private val detailText: MutableState<String>
) {
    suspend fun submit() {
        // Set before the call and cleared in finally, so it drops back to false on success, on a
        // non-zero code and on a thrown exception.
        submitting.value = true
        try {
            // The reason is required, so reason_type is always sent; reason_text is added only
            // when the detail has non-whitespace characters, so "   " is left out.
            val reportData = mutableMapOf<String, String>("reason_type" to selectedReason.value!!)
            if (detailText.value.isNotBlank()) reportData["reason_text"] = detailText.value
            val r = api.reportPost(postId, reportData)
            // A code of 0 counts as success: onSuccess runs first, if given, and onBack runs after
            // it.
            if (r.code == 0) {
                Toast.makeText(context, "举报成功，感谢您的反馈", Toast.LENGTH_LONG).show()
                onSuccess?.invoke()
                onBack()
            } else {
                // Any other code shows the server's msg, or a generic failure text when msg is
                // null.
                Toast.makeText(context, r.msg ?: "举报失败", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "举报失败：${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            submitting.value = false
        }
    }
}
