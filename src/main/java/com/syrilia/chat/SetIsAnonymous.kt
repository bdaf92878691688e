/*
 * Boolean callback that copies each value it receives into the shared anonymous flag state.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class SetIsAnonymous(
    private val isAnonymous: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        isAnonymous.value = it
    }
}
