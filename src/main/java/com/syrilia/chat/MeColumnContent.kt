/*
 * Lays out three tappable rows in a column aligned to the top and start, with half-transparent
 * dividers between them. Each row's click behavior is a small () -> Unit object built from state
 * the caller hands in. The first sets the shared screen state, the second launches the avatar
 * picker, and the third receives the showPwd flag. Because the caller owns these holders, it can
 * observe any state a click changes.
 */
package com.syrilia.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

internal class MeColumnContent(
  private val screen: MutableState<Screen>,
  private val pickAvatar: ManagedActivityResultLauncher<String, Uri?>,
  private val showPwd: MutableState<Boolean>
) {
  /**
   * As an operator invoke, an instance is called like a composable function, for example
   * content(scope).
   */
  @Composable
  operator fun invoke(elevatedCardScope: ColumnScope) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      MeListItem(
        "编辑资料",
        { Icon(Icons.Default.Edit, contentDescription = null) },
        OpenEditProfile(screen),
        "修改昵称、个性签名等"
      )
      // Halving the alpha of surfaceVariant keeps the divider fainter than the theme colour.
      HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
      MeListItem(
        "更换头像",
        { Icon(Icons.Default.Face, contentDescription = null) },
        PickAvatar(pickAvatar),
        "上传新头像"
      )
      HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
      MeListItem(
        "修改密码",
        { Icon(Icons.Default.Lock, contentDescription = null) },
        OpenChangePasswordDialog(showPwd),
        "更改登录密码"
      )
    }
  }
}
