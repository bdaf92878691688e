/*
 * Copies each edited bio string straight into the shared bio state, replacing the previous value.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class EditProfileBioChange(private val bioState: MutableState<String>) : (String) -> Unit {
            override fun invoke(it: String) {
                bioState.value = it
            }
        }
