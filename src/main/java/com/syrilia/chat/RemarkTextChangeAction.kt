/*
 * Copies each new remark string into the shared text state as it is, without trimming.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class RemarkTextChangeAction(
    private val remarkText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        remarkText.value = it
    }
}
