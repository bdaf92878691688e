/*
 * Draws three settings switches in a column: message notifications, sound and vibration. Each
 * switch takes its checked state and subtitle from a MutableState. Each also gets a listener
 * object that updates that state and the matching manager setting together. The sound and
 * vibration switches depend on the notification switch. Turning notifications off passes enabled =
 * false to them but leaves their own stored values unchanged.
 */
package com.syrilia.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 通知设置列内容
 */
internal class NotificationSettingsColumnContent(
    private val systemNotificationEnabled: Boolean,
    private val notificationEnabled: MutableState<Boolean>,
    private val notificationManager: NotificationSettingsManager,
    private val soundEnabled: MutableState<Boolean>,
    private val vibrationEnabled: MutableState<Boolean>
) {
    /**
     * This is an extension invoke on ColumnScope, so it runs inside a Column. Reading each state's
     * value here means the switches recompose when those states change.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // 接收消息通知
        SettingsSwitchItem(
            icon = Icons.Default.Notifications,
            title = "接收消息通知",
            subtitle = if (notificationEnabled.value) "新消息将显示通知" else "不会显示任何通知",
            checked = notificationEnabled.value,
            enabled = systemNotificationEnabled,
            onCheckedChange = NotificationEnabledListener(notificationManager, notificationEnabled)
        )

        Divider(modifier = Modifier.padding(horizontal = 16.dp))

        // The icon follows the sound state. The switch is enabled only when both the system flag
        // and the in-app switch are on; for example, system true with notifications false gives
        // false.
        SettingsSwitchItem(
            icon = if (soundEnabled.value) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
            title = "提示音",
            subtitle = if (soundEnabled.value) "收到消息时播放提示音" else "静音",
            checked = soundEnabled.value,
            enabled = systemNotificationEnabled && notificationEnabled.value,
            onCheckedChange = SoundEnabledListener(notificationManager, soundEnabled)
        )

        Divider(modifier = Modifier.padding(horizontal = 16.dp))

        // This switch uses the same enabled rule as the sound switch, so both follow the
        // notification switch.
        SettingsSwitchItem(
            icon = Icons.Default.Vibration,
            title = "振动",
            subtitle = if (vibrationEnabled.value) "收到消息时振动" else "关闭振动",
            checked = vibrationEnabled.value,
            enabled = systemNotificationEnabled && notificationEnabled.value,
            onCheckedChange = VibrationEnabledListener(notificationManager, vibrationEnabled)
        )
    }
}
