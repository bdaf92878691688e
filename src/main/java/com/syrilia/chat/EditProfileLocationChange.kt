/*
 * Copies each edited location string straight into the shared location state, replacing the
 * previous value.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class EditProfileLocationChange(private val locationState: MutableState<String>) : (String) -> Unit {
            override fun invoke(it: String) {
                locationState.value = it
            }
        }
