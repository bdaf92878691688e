/*
 * Shows a picker with a heading and three visibility choices (public, friends-only and only-me) in
 * a padded, full-width column. The caller owns both pieces of state as MutableState objects. The
 * chosen string is read to mark the selected option and is overwritten when an option is tapped.
 * The dialog flag is cleared at the same moment.
 */
package com.syrilia.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * selectedVisibility must hold one of the three literal option labels; any other value leaves no
 * option marked as selected.
 */
@Composable
internal fun VisibilityOptionsContent(selectedVisibility: MutableState<String>, showDialog: MutableState<Boolean>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "选择可见范围",
            modifier = Modifier.padding(bottom = 20.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        
        // 公开可见选项
        VisibilityOption(
            icon = Icons.Default.Public,
            title = "公开可见",
            description = "所有人都可以看到",
            selected = selectedVisibility.value == "公开可见",
            onClick = remember {
                {
                    // The stored literal must match both the title and the selected check, so
                    // change all three together. Because remember has no keys, this lambda and the
                    // state objects it captured are kept across recompositions, so the caller
                    // should keep passing the same instances.
                    selectedVisibility.value = "公开可见"
                    // The flag is cleared after the choice is stored, so one tap both selects and
                    // dismisses.
                    showDialog.value = false
                }
            }
        )
        
        // Fixed 12 dp gaps separate the option rows.
        Spacer(modifier = Modifier.height(12.dp))
        
        // 好友可见选项
        VisibilityOption(
            icon = Icons.Default.Group,
            title = "好友可见",
            description = "仅好友可以看到",
            selected = selectedVisibility.value == "好友可见",
            onClick = remember {
                {
                    selectedVisibility.value = "好友可见"
                    showDialog.value = false
                }
            }
        )
        
        Spacer(modifier = Modifier.height(12.dp))
        
        // 仅自己可见选项
        VisibilityOption(
            icon = Icons.Default.Lock,
            title = "仅自己可见",
            description = "只有自己可以看到",
            selected = selectedVisibility.value == "仅自己可见",
            onClick = remember {
                {
                    // This follows the same pattern: store only-me, then close the dialog.
                    selectedVisibility.value = "仅自己可见"
                    showDialog.value = false
                }
            }
        )
    }
}
