package com.syrilia.chat

import androidx.compose.material3.DatePickerState
import java.util.Calendar
import java.util.TimeZone

class DatePickerConfirmAction(
    private val datePickerState: DatePickerState,
    private val onDateSelected: (String) -> Unit,
) {
    operator fun invoke() {
        // Nothing is emitted when no date is selected.
        datePickerState.selectedDateMillis?.let {
            // The picker's millis are midnight UTC of the picked day, so they are read in UTC.
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.timeInMillis = it
            val year = cal.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, so January comes back as 0.
            val month = cal.get(Calendar.MONTH) + 1
            val day = cal.get(Calendar.DAY_OF_MONTH)
            val dateStr = String.format("%04d-%02d-%02d", year, month, day)
            onDateSelected(dateStr)
        }
    }
}
