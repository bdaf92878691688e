/*
 * Builds a dispose result that, when the effect leaves composition, calls onNoShowToday only if
 * noShowTodayChecked is true at that moment.
 */
package com.syrilia.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private fun rechargeActivityDisposeResult(
    onNoShowToday: () -> Unit,
    noShowTodayChecked: MutableState<Boolean>
) = object : DisposableEffectResult {
    override fun dispose() {
        if (noShowTodayChecked.value) onNoShowToday()
    }
}
