package com.syrilia.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// On dispose, runs the callback only if the "no show today" box is checked.
class NoShowTodayDisposable(
    private val onNoShowToday: () -> Unit,
    private val noShowTodayChecked: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Read at dispose time, so the box's last state decides, not its state at creation.
        if (noShowTodayChecked.value) {
            onNoShowToday()
        }
    }
}
