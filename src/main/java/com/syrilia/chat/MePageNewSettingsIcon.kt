/*
 * Renders the filled Material settings glyph at a fixed 24 dp with a white tint, regardless of the
 * theme.
 */
package com.syrilia.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 新版「我的」页：设置图标 */
@Composable
internal fun MePageNewSettingsIcon() {
    // contentDescription gives accessibility services a spoken label, and no click handling is
    // attached here.
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = "设置",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}
