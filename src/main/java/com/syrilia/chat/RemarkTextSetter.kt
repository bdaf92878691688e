/*
 * Writes each new text value straight into the shared remarkText state.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class RemarkTextSetter(
    private val remarkText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        remarkText.value = value
    }
}
