/*
 * Boolean callback that copies each value it receives into the shared show-location flag state.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class SetShowLocation(
    private val showLocation: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        showLocation.value = it
    }
}
