/*
 * Shows the name, avatar and announcement editors for one group inside a lazy list item, working
 * only on the states the caller passes in. Typing writes straight into the shared editing states.
 * Each save button launches a coroutine on the given scope. That coroutine raises its own saving
 * flag, clears `err` and calls `client`. On success it runs `refresh`; on failure it puts the
 * returned message into `err`. The avatar button only opens the image picker and never uploads
 * anything here.
 */
package com.syrilia.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * List item of the group management dialog with the group name, avatar and announcement editors.
 */
class GroupManageDialogItemContent(
    private val editingGroupName: MutableState<String>,
    private val savingGroupName: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val client: IMClient,
    private val groupId: String,
    private val err: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val info: MutableState<V2TIMGroupInfo?>,
    private val members: MutableState<List<GroupMember>>,
    private val editingAnnouncement: MutableState<String>,
    private val uploadingAvatar: MutableState<Boolean>,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val savingAnnouncement: MutableState<Boolean>
) {

    /**
     * Declared as an extension on `LazyItemScope`, so it can only be called from inside a lazy
     * list item block. It keeps no state of its own, so every change to the constructor states
     * causes a recomposition.
     */
    @Composable
    fun LazyItemScope.invoke() {
        Text("群名称", style = MaterialTheme.typography.labelLarge)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // `weight(1f)` gives the field all the row width left over after the spacer and the
            // button.
            OutlinedTextField(
                value = editingGroupName.value,
                onValueChange = { editingGroupName.value = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("输入群名称") },
            )
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = {
                    scope.launch {
                        // Raising the flag before the call disables the button at once, so a
                        // second tap cannot start a parallel rename. Clearing `err` also hides any
                        // error left by an announcement save, since both saves share it.
                        savingGroupName.value = true
                        err.value = null
                        // The name is trimmed before sending, and the button is disabled while the
                        // field is blank, so a whitespace-only name is never submitted. On
                        // success, group info and members are reloaded, and both editors are reset
                        // from the refreshed info, so unsaved announcement edits are replaced.
                        val r = client.setGroupName(groupId, editingGroupName.value.trim())
                        // `r` is a pair: `first` tells whether the call succeeded, and `second` is
                        // the message copied into `err` when it did not.
                        if (r.first) refresh(scope, loading, err, client, groupId, info, members, editingAnnouncement, editingGroupName)
                        else err.value = r.second
                        // The flag is reset after both branches, so the button is enabled again
                        // whether the rename succeeded or failed.
                        savingGroupName.value = false
                    }
                },
                enabled = !savingGroupName.value && editingGroupName.value.isNotBlank(),
            ) { Text(if (savingGroupName.value) "保存中" else "更名") }
        }
        Spacer(Modifier.height(8.dp))
        Text("群头像", style = MaterialTheme.typography.labelLarge)
        Button(
            onClick = { avatarPicker.launch("image/*") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uploadingAvatar.value,
        ) { Text(if (uploadingAvatar.value) "上传中…" else "从相册选择图片") }
        // The divider separates the name and avatar editors from the announcement editor.
        Divider(Modifier.padding(vertical = 10.dp))
        Spacer(Modifier.height(8.dp))
        Text("群公告", style = MaterialTheme.typography.labelLarge)
        // `minLines` 2 and `maxLines` 4 keep the field between two and four visible lines. Longer
        // text scrolls inside the field.
        OutlinedTextField(
            value = editingAnnouncement.value,
            onValueChange = { editingAnnouncement.value = it },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2,
            maxLines = 4,
            placeholder = { Text("写公告，支持多行") },
        )
        Spacer(Modifier.height(6.dp))
        // `Arrangement.End` pushes the single save button to the right edge of the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TextButton(
                onClick = {
                    scope.launch {
                        // This save uses its own flag, so it can run while a rename is in
                        // progress. Both saves write `err`, so whichever finishes last decides the
                        // error shown.
                        savingAnnouncement.value = true
                        err.value = null
                        // The announcement is sent untrimmed, and the button has no blank check,
                        // so an empty text can be submitted. On success, both editors are reset
                        // from the reloaded info, so unsaved name edits are replaced.
                        val r = client.setGroupAnnouncement(groupId, editingAnnouncement.value)
                        if (r.first) refresh(scope, loading, err, client, groupId, info, members, editingAnnouncement, editingGroupName)
                        else err.value = r.second
                        // Cleared after both outcomes, so the announcement button becomes usable
                        // again after a failure.
                        savingAnnouncement.value = false
                    }
                },
                enabled = !savingAnnouncement.value,
            ) { Text(if (savingAnnouncement.value) "保存中" else "保存（插入系统提示）") }
        }
    }
}
