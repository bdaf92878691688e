/*
 * Caps the selected day at daysInMonth, e.g. 31 becomes 30; smaller days stay unchanged.
 */
package com.syrilia.chat.components

import androidx.compose.runtime.MutableState

internal fun clampSelectedDay(
    daysInMonth: Int,
    selectedDay: MutableState<Int>
) {
    if (selectedDay.value > daysInMonth) {
        selectedDay.value = daysInMonth
    }
}
