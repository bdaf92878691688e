/*
 * Returns a callback that sets the given shared state to null on each call.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
fun DismissInviteConfirm(showConfirm: MutableState<String?>): () -> Unit {
    return { showConfirm.value = null }
}
