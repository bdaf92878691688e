/*
 * Reads and writes three boolean notification switches in a private preferences file. Each getter
 * returns true while its key has never been written, so every switch starts on.
 */
package com.syrilia.chat

import android.content.Context

/** The three message-notification switches of the settings page, kept in SharedPreferences. */
class NotificationSettingsManager private constructor(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("notification_settings", Context.MODE_PRIVATE)

    fun getNotificationEnabled() = prefs.getBoolean(KEY_NOTIFICATION, true)
    fun getSoundEnabled() = prefs.getBoolean(KEY_SOUND, true)
    fun getVibrationEnabled() = prefs.getBoolean(KEY_VIBRATION, true)
    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a getter
     * called right after a setter already sees the new value.
     */
    fun setNotificationEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_NOTIFICATION, enabled).apply()
    fun setSoundEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_SOUND, enabled).apply()
    fun setVibrationEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_VIBRATION, enabled).apply()

    companion object {
        private const val KEY_NOTIFICATION = "notification_enabled"
        private const val KEY_SOUND = "sound_enabled"
        private const val KEY_VIBRATION = "vibration_enabled"
        /** Android caches the preferences file, so every instance sees the same switches. */
        fun getInstance(ctx: Context) = NotificationSettingsManager(ctx.applicationContext)
    }
}
