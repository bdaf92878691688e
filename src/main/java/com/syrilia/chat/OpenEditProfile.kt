/*
 * Click action that sets the shared screen state to Screen.EDIT_PROFILE when invoked.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class OpenEditProfile(
  private val screen: MutableState<Screen>
) : () -> Unit {
  override fun invoke() {
    screen.value = Screen.EDIT_PROFILE
  }
}
