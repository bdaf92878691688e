/*
 * Callable that resets the shared command hint state to null when invoked.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class ClearCommandHint(
    private val commandHint: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        commandHint.value = null
    }
}
