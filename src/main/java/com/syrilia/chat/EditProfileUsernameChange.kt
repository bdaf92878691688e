/*
 * Copies each edited username string straight into the shared username state, replacing the
 * previous value.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class EditProfileUsernameChange(private val usernameState: MutableState<String>) : (String) -> Unit {
            override fun invoke(it: String) {
                usernameState.value = it
            }
        }
