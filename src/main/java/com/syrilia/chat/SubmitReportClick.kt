/*
 * A click handler that checks that a report reason is chosen and, if so, starts the upload in a
 * coroutine. It shares its state holders with the form and with SubmitReportRequest, which does
 * the network call.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit, so an instance can be passed directly wherever a no-argument click
 * callback is expected.
 */
class SubmitReportClick(
    private val context: Context,
    private val scope: CoroutineScope,
    private val selectedReason: MutableState<String?>,
    private val api: ApiService,
    private val postId: String,
    private val onSuccess: (() -> Unit)?,
    private val onBack: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val detailText: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        // A null reason shows a short toast and sends nothing; SubmitReportRequest depends on this
        // check before it reads the reason with !!.
        if (selectedReason.value == null) {
            Toast.makeText(context, "请选择举报原因", Toast.LENGTH_SHORT).show()
        } else {
            // Each valid click launches a new coroutine in the caller's scope with a fresh request
            // object built from the current state holders.
            scope.launch {
                val request = SubmitReportRequest(
                    api,
                    postId,
                    context,
                    onSuccess,
                    onBack,
                    submitting,
                    selectedReason,
                    detailText
                )
                request.submit()
            }
        }
    }
}
