/*
 * Sends the entered code to the redeem endpoint and drives the loading, error and success-message
 * state. A zero response code shows the message, clears the input and closes after two seconds.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import kotlinx.coroutines.delay

class RedeemCodeSubmission(
    private val api: ApiService,
    private val onSuccess: () -> Unit,
    private val onDismiss: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val code: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Clears earlier results first; loading stays true through the two-second wait, because
        // finally runs last.
        loading.value = true
        error.value = null
        successMessage.value = null
        try {
            val resp = api.useRedeemCode(mapOf("code" to code.value))
            if (resp.code == 0) {
                // Falls back to a fixed message when the response carries no data or message.
                successMessage.value = resp.data?.message ?: "兑换成功"
                code.value = ""
                // 延迟关闭弹窗
                delay(2000)
                onSuccess()
                onDismiss()
            } else {
                error.value = resp.msg
            }
        } catch (e: Exception) {
            // Any thrown exception lands here, including cancellation during the wait, and both
            // callbacks are then skipped.
            error.value = e.message ?: "兑换失败"
        } finally {
            loading.value = false
        }
    }
}
