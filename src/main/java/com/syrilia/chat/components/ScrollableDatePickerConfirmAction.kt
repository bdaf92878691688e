/*
 * Confirm callback for the date picker: reads the current year, month and day state values, passes
 * them to onConfirm, then closes through onDismiss.
 */
package com.syrilia.chat.components

import androidx.compose.runtime.MutableState

internal class ScrollableDatePickerConfirmAction(
    private val onConfirm: (year: Int, month: Int, day: Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedYear: MutableState<Int>,
    private val selectedMonth: MutableState<Int>,
    private val selectedDay: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        onConfirm(
            selectedYear.value,
            selectedMonth.value,
            selectedDay.value
        )
        // Runs after onConfirm, so the handler gets the values before dismissal.
        onDismiss()
    }
}
