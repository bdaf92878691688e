/*
 * A () -> Unit object that, when invoked, sets the held showPwd state to true.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

internal class OpenChangePasswordDialog(
  private val showPwd: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    // This only ever sets true; invoking it never hides the password view again.
    showPwd.value = true
  }
}
