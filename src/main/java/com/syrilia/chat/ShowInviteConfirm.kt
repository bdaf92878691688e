/*
 * Returns a handler that writes userId into showConfirm; InviteUserClick later clears it back to
 * null.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/**
 * The stored id names the user the pending confirmation targets.
 */
@Suppress("FunctionName")
fun ShowInviteConfirm(showConfirm: MutableState<String?>, userId: String): () -> Unit {
    return { showConfirm.value = userId }
}
