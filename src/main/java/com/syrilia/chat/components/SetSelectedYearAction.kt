/*
 * Callback that writes each picked year straight into selectedYear state.
 */
package com.syrilia.chat.components

import androidx.compose.runtime.MutableState

internal class SetSelectedYearAction(
    private val selectedYear: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(newYear: Int) {
        selectedYear.value = newYear
    }
}
