/*
 * Handles the sound switch by storing the new value in the shared Compose state, then saving it
 * through the settings manager.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/**
 * 音频开关回调
 */
internal class SoundEnabledListener(
    private val notificationManager: NotificationSettingsManager,
    private val soundEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        soundEnabled.value = enabled
        notificationManager.setSoundEnabled(enabled)
    }
}
