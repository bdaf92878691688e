/*
 * Callback that writes each picked day straight into selectedDay state.
 */
package com.syrilia.chat.components

import androidx.compose.runtime.MutableState

internal class SetSelectedDayAction(
    private val selectedDay: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(newDay: Int) {
        selectedDay.value = newDay
    }
}
