/*
 * Returns a callback that hides the agreement by clearing its flag.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

private fun MePageDismissAgreement(showAgreement: MutableState<Boolean>): () -> Unit =
    { showAgreement.value = false }
