/*
 * Returns a callback that hides the support view by clearing its flag.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

private fun MePageDismissSupport(showSupport: MutableState<Boolean>): () -> Unit = { showSupport.value = false }
