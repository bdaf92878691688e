/*
 * Handles the vibration switch by storing the new value in the shared Compose state, then saving
 * it through the settings manager.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/**
 * 振动开关回调
 */
internal class VibrationEnabledListener(
    private val notificationManager: NotificationSettingsManager,
    private val vibrationEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        vibrationEnabled.value = enabled
        notificationManager.setVibrationEnabled(enabled)
    }
}
