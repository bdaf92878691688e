/*
 * Submit handler that rejects blank text with a short toast, otherwise launches a coroutine in the
 * given scope that builds a PostSubmitTask from the form's state holders and calls its submit. The
 * holders are passed as MutableState objects, not as their current values, so the task works on
 * the same state the UI edits.
 */
package com.syrilia.chat

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PostSubmitAction(
        private val context: android.content.Context,
        private val scope: CoroutineScope,
        private val text: MutableState<String>,
        private val api: com.syrilia.chat.data.ApiService,
        private val onPosted: () -> Unit,
        private val onError: (String) -> Unit,
        private val posting: MutableState<Boolean>,
        private val uris: MutableState<List<Uri>>,
        private val visibility: MutableState<String>,
        private val isAnonymous: MutableState<Boolean>,
        private val showLocation: MutableState<Boolean>,
        private val tags: MutableState<List<String>>
    ) : () -> Unit {

        override fun invoke() {
            // Whitespace-only text counts as blank, so "  " shows the toast and starts no
            // coroutine.
            if (text.value.isBlank()) {
                Toast.makeText(context, "请输入内容", Toast.LENGTH_SHORT).show()
                return
            }
            // Runs in the caller's scope, so cancelling that scope also cancels this submission
            // coroutine.
            scope.launch {
                PostSubmitTask(
                    context = context,
                    api = api,
                    onPosted = onPosted,
                    onError = onError,
                    posting = posting,
                    uris = uris,
                    text = text,
                    visibility = visibility,
                    isAnonymous = isAnonymous,
                    showLocation = showLocation,
                    tags = tags
                )
                    .submit()
            }
        }
    }
