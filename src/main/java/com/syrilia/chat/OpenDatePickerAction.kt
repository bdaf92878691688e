/*
 * Shows the date picker by setting its shared Boolean state to true on every invocation.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

private class OpenDatePickerAction(private val showDatePickerState: MutableState<Boolean>) : () -> Unit {
            override fun invoke() {
                showDatePickerState.value = true
            }
        }
