/*
 * Handles the message-notification switch by writing the new value into the shared Compose state,
 * then passing it to the settings manager.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/**
 * 接收消息通知开关回调
 */
internal class NotificationEnabledListener(
    private val notificationManager: NotificationSettingsManager,
    private val notificationEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        notificationEnabled.value = enabled
        notificationManager.setNotificationEnabled(enabled)
    }
}
