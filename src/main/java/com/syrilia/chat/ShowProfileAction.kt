/*
 * Opens the profile view by setting its shared state flag to true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

class ShowProfileAction(private val showProfile: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showProfile.value = true
    }
}
