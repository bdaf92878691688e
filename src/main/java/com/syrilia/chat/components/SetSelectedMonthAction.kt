/*
 * Callback that stores each picked month in selectedMonth state, exactly as given.
 */
package com.syrilia.chat.components

import androidx.compose.runtime.MutableState

internal class SetSelectedMonthAction(
    private val selectedMonth: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(newMonth: Int) {
        selectedMonth.value = newMonth
    }
}
