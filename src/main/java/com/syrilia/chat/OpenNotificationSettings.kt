/*
 * Click action that sets the shared screen state to Screen.NOTIFICATION_SETTINGS when invoked.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class OpenNotificationSettings(
  private val screen: MutableState<Screen>
) : () -> Unit {
  override fun invoke() {
    screen.value = Screen.NOTIFICATION_SETTINGS
  }
}
