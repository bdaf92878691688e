/*
 * Shows a modal dialog of actions for a chat member: an avatar, an optional error line, and
 * full-width buttons to chat, add as friend, or view info. The caller owns all state and passes it
 * in; each button only invokes its callback. Nothing here closes the dialog after an action, so
 * the caller must hide it, while back, outside taps and the Close button all route to onDismiss.
 */
package com.syrilia.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun MemberActionsDialog(
    title: String,
    avatarUrl: String?,
    enableAddFriend: Boolean,
    errorText: String?,
    onChat: () -> Unit,
    onAddFriend: () -> Unit,
    onViewInfo: () -> Unit,
    onDismiss: () -> Unit
) {
    // The confirm slot is used as a Close button, so dismissing and confirming lead to the same
    // onDismiss callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The title doubles as the name given to Avatar.
                Avatar(url = avatarUrl, name = title, size = 72.dp)
                Spacer(modifier = Modifier.height(12.dp))
                // Null or blank text renders nothing, so the avatar spacer leads straight to the
                // buttons; the check also lets errorText be used as non-null.
                if (!errorText.isNullOrBlank()) {
                    Text(
                        text = errorText,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }
                // The chat action carries the generic send label rather than a dedicated chat
                // string.
                Button(onClick = onChat, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.send))
                }
                Spacer(modifier = Modifier.height(8.dp))
                // When enableAddFriend is false the button stays in the layout but ignores taps.
                OutlinedButton(
                    onClick = onAddFriend,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enableAddFriend
                ) {
                    Text(stringResource(R.string.add_friend))
                }
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(onClick = onViewInfo, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.view_info))
                }
            }
        }
    )
}
