package com.syrilia.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickAvatar(
  private val pickAvatar: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
  /**
   * Restricts the picker to images; the chosen Uri goes to the launcher's own callback, not here.
   */
  override fun invoke() = pickAvatar.launch("image/*")
}
