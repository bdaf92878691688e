/*
 * Shows a dialog for managing one IM group: it loads the group's info and full member list through
 * IMClient and hands the editing state to GroupManageListContent for the scrollable body. All
 * screen state lives in remembered MutableState holders created in GroupManageDialog and passed by
 * reference to refresh, uploadGroupAvatar and the list content, so any of them can change what the
 * dialog shows. refresh runs when groupId first appears or changes and again from the refresh
 * button. Failures are written to err and shown as a separate alert. uriToFile copies picked
 * content into a cache temp file.
 */
package com.syrilia.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GroupManageDialog(
    api: ApiService,
    im: IMClient,
    groupId: String,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts true so the progress bar shows before the first refresh finishes.
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<V2TIMGroupInfo?>(null) }
    val members = remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    val addUserId = remember { mutableStateOf("") }
    val editingAnnouncement = remember { mutableStateOf("") }
    val savingAnnouncement = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }

    // Seeded by refresh from the loaded group name so the editor starts from the current value.
    val editingGroupName = remember { mutableStateOf("") }
    val savingGroupName = remember { mutableStateOf(false) }
    val uploadingAvatar = remember { mutableStateOf(false) }

    val context = LocalContext.current
    // GetContent delivers a null uri when the user cancels the picker, so only a real selection
    // starts an upload.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Uploaded to the group-avatar endpoint, then set as the group's face URL in IM.
            scope.launch {
                // Receives the same state holders that refresh uses, along with the avatar
                // progress flag and err.
                uploadGroupAvatar(uri, context, api, im, groupId, uploadingAvatar, err, scope, loading, info, members,
                    editingAnnouncement, editingGroupName)
            }
        }
    }

    // refresh launches into the remembered scope, so this effect body returns at once and the load
    // runs on the dialog's scope rather than on this key's coroutine.
    androidx.compose.runtime.LaunchedEffect(groupId) {
        refresh(scope, loading, err, im, groupId, info, members, editingAnnouncement, editingGroupName)
    }

    // Composes only while err is non-null, so the err.value!! below reads a set value; either
    // button or an outside tap clears it and hides the alert.
    if (err.value != null) {
        AlertDialog(
            onDismissRequest = { err.value = null },
            confirmButton = {
                Button(onClick = { err.value = null }, modifier = Modifier.fillMaxWidth()) { Text("确定") }
            },
            dismissButton = {},
            icon = {},
            title = {},
            text = { Text(err.value!!) },
        )
    }

    // There is no confirm action; the dialog closes through the title's ✕ or an outside tap, both
    // calling onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("群管理", style = MaterialTheme.typography.headlineSmall)
                // Close button in title
                androidx.compose.material3.IconButton(onClick = onDismiss, modifier = Modifier.padding(end = 4.dp)) { Text("✕") }
            }
        },
        text = {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 400.dp, max = 600.dp),
            ) {
                if (loading.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                }

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A loaded but blank name such as "  " shows "未命名群"; a null info, before
                    // loading or after a failed load, shows "群聊".
                    val groupTitle = info.value?.groupName?.let { if (it.isBlank()) "未命名群" else it } ?: "群聊"
                    Text(groupTitle, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = {
                            refresh(scope, loading, err, im, groupId, info, members, editingAnnouncement, editingGroupName)
                        }) { Text("刷新") }
                }

                Spacer(Modifier.height(8.dp))
                // weight(1f) lets the list take whatever height the 400–600dp column has left
                // after the header rows.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // GroupManageListContent returns a function that is applied to this
                    // LazyListScope to add the list items.
                    GroupManageListContent(editingGroupName, savingGroupName, scope, im, groupId, err, loading, info, members, editingAnnouncement, uploadingAvatar, avatarPicker, savingAnnouncement)(this)
                }
            }
        },
    )
}

/**
 * Reloads group info and members in a new coroutine and resets both edit buffers to the server
 * values, discarding unsaved edits.
 */
internal fun refresh(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    im: IMClient,
    groupId: String,
    info: androidx.compose.runtime.MutableState<V2TIMGroupInfo?>,
    members: androidx.compose.runtime.MutableState<List<GroupMember>>,
    editingAnnouncement: androidx.compose.runtime.MutableState<String>,
    editingGroupName: androidx.compose.runtime.MutableState<String>,
) {
    scope.launch {
        loading.value = true
        err.value = null
        // Steps run in order, so if getGroupInfo throws, members and the edit buffers keep their
        // old values; if getGroupMembersAll throws, info is already updated.
        runCatching {
            info.value = im.getGroupInfo(groupId)
            members.value = im.getGroupMembersAll(groupId)
            // A group with no notification yields an empty announcement buffer instead of null.
            editingAnnouncement.value = info.value?.notification ?: ""
            editingGroupName.value = info.value?.groupName ?: ""
        }.onFailure { err.value = it.message }
        // Runs after success or failure alike because runCatching absorbs the exception.
        loading.value = false
    }
}

/**
 * Returns a temp file holding the content behind uri, or null if it cannot be opened or copied.
 */
internal fun uriToFile(uri: android.net.Uri, ctx: android.content.Context): File? {
    return try {
        val input = ctx.contentResolver.openInputStream(uri) ?: return null
        // Always uses a ".jpg" suffix whatever the source type; the file is not deleted here, so
        // the caller owns it.
        val tmp = File.createTempFile("upload_", ".jpg", ctx.cacheDir)
        input.use { FileOutputStream(tmp).use { out -> it.copyTo(out) } }
        tmp
    } catch (e: Exception) {
        null
    }
}
