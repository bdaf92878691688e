/*
 * Shows the user's joined groups and a dialog for creating a new one. GroupsPage loads the list
 * through im when it first enters composition, fetches extra info for each group, sorts the result
 * by name, and uses loading and error state to drive a progress bar and an error line. The edit
 * button sets showCreateGroup, which brings up CreateGroupDialog. A successful create calls
 * onCreated, which reruns load, and then closes the dialog. CreateGroupDialog checks the VIP level
 * once to decide whether the paid type can be chosen, then posts the name and type to
 * api.createGroup.
 */
package com.syrilia.chat

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.im.IMClient
import kotlinx.coroutines.launch

/**
 * Tapping a row only passes its group id to onOpenGroup; navigation is left to the caller.
 */
@Composable
fun GroupsPage(
    api: ApiService,
    im: IMClient,
    onOpenGroup: (String) -> Unit
) {
    // The scope belongs to this composition, so a load still running when the page leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    var groups by remember { mutableStateOf<List<GroupUi>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCreateGroup by remember { mutableStateOf(false) }

    // load captures the remembered state delegates, so calls from the launch effect and from the
    // dialog callback write the same state. Each call starts a new coroutine, and if two overlap,
    // the one that finishes last sets groups.
    fun load() {
        scope.launch {
            // Resetting error first clears a message left by an earlier failed attempt.
            loading = true
            error = null
            try {
                val joinedGroups = im.getJoinedGroups()
                // The group info calls run one after another in this coroutine, so N groups cost N
                // lookups before the list updates. A null info gives a null faceUrl and groupType
                // and a memberCount of 0.
                groups = joinedGroups.map { (groupId, groupName) ->
                    // 获取群信息
                    val groupInfo = im.getGroupInfo(groupId)
                    Log.d("GroupsPage", "群组ID: $groupId, 群组类型: ${groupInfo?.groupType}")
                    GroupUi(
                        groupId = groupId,
                        groupName = groupName.ifBlank { "未命名群" },
                        faceUrl = groupInfo?.faceUrl,
                        memberCount = groupInfo?.memberCount ?: 0,
                        unreadCount = 0L,
                        groupType = groupInfo?.groupType,  // 填充 groupType 字段
                        false,
                        false,
                        "",
                        0L
                    )
                }
                // Names sort in plain String order, so for example "A群" comes before "B群".
                groups = groups.sortedBy { it.groupName }
            } catch (e: Exception) {
                // An exception from any single group's lookup abandons the whole batch, and groups
                // keeps its previous contents.
                error = e.message
            } finally {
                // Runs on both success and failure, so the progress bar never stays on after an
                // attempt ends.
                loading = false
            }
        }
    }

    // 页面打开自动拉群列表
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) makes the title fill the spare width, which pushes the button to the
            // right edge.
            Text("群聊", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // 右上角创建群聊按钮
            IconButton(onClick = { showCreateGroup = true }) {
                Icon(Icons.Default.Edit, "创建群聊")
            }
        }

        Spacer(Modifier.height(8.dp))

        // The progress bar and error line sit above the list, so the old groups stay visible while
        // a reload runs.
        if (loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        if (error != null) {
            Text("错误8：$error", color = MaterialTheme.colorScheme.error)
        }
        Log.d("错误","错误："+error)

        // No key is given, so rows are tracked by position and may be reused by position after a
        // re-sort.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(groups) { g ->
                TextButton(onClick = { onOpenGroup(g.groupId) }) {
                    Text(g.groupName)
                }
            }
        }
    }

    // 创建群聊对话框
    if (showCreateGroup) {
        // The dialog receives the same api and im instances; the backend creates the group for
        // the signed-in user.
        CreateGroupDialog(
            api = api,
            im = im,
            onDismiss = { showCreateGroup = false },
            onCreated = {
                // 刷新群组列表
                load()
            }
        )
    }
}

/**
 * Validates the name, sends the create request and reports the outcome through callbacks. Its
 * state is remembered inside the dialog, so it starts fresh each time the dialog enters
 * composition.
 */
@Composable
internal fun CreateGroupDialog(
    api: ApiService,
    im: IMClient,
    onDismiss: () -> Unit,
    onCreated: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var groupName by remember { mutableStateOf("") }
    // "Work" and "Public" are the exact strings that the radio buttons compare against and that
    // are sent as group_type.
    var groupType by remember { mutableStateOf("Work") } // 默认普通群
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // isVip starts as false, so the paid option stays disabled until the level lookup finishes.
    var isVip by remember { mutableStateOf(false) } // 用户VIP状态
    
    // 检查用户VIP状态
    LaunchedEffect(Unit) {
        val vipLevel = im.getUserVipLevel()
        // Only a level above zero counts; for example, level 1 enables the paid option and level 0
        // does not.
        isVip = vipLevel > 0
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (groupName.isEmpty()) {
                        error = "请输入群名称"
                        return@TextButton
                    }
                    isLoading = true
                    scope.launch {
                        try {
                            val response = api.createGroup(
                                mapOf("group_name" to groupName, "group_type" to groupType)
                            )
                            // A code of 0 is the only result treated as success. Any other code
                            // shows msg and leaves the dialog open so the name can be
                            // changed.
                            if (response.code == 0) {
                                // onCreated starts the reload in the page's own scope before
                                // onDismiss removes this dialog. Removing the dialog cancels this
                                // dialog's scope, but that cancellation does not touch the reload.
                                onCreated()
                                onDismiss()
                            } else {
                                error = response.msg
                            }
                        } catch (e: Exception) {
                            // A failed call shows its exception message in the same error line as
                            // a rejected response.
                            error = e.message
                        } finally {
                            isLoading = false
                        }
                    }
                },
                enabled = !isLoading
            ) {
                // While the request runs, the button shows a small spinner in place of its label.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("创建")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = { Text("创建群聊") },
        text = {
            Column {
                // Editing the name leaves any error visible; it is only replaced when a later
                // attempt sets a new one.
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("群名称") }
                )
                Spacer(modifier = Modifier.height(16.dp))
                
                // 群类型选择
                Text("群类型：", style = MaterialTheme.typography.bodyMedium)
                Spacer(modifier = Modifier.height(8.dp))
                
                // 普通群选项 (Work)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = groupType == "Work",
                        onClick = { groupType = "Work" }
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text("普通群（免费）", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "好友工作群，适合熟人交流", 
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(8.dp))
                
                // 付费群选项 (Public)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = groupType == "Public",
                        onClick = { if (isVip) groupType = "Public" },
                        enabled = isVip // VIP会员才能创建付费群
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("付费群", style = MaterialTheme.typography.bodyMedium)
                            // The "needs VIP" hint appears only while the radio is disabled.
                            if (!isVip) {
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    "（需要VIP）", 
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.error
                                )
                            }
                        }
                        Text(
                            "陌生人社交群，支持公开搜索", 
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                
                // Validation messages, the response msg and exception messages all appear in this
                // one line.
                if (error != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("错误9：$error", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}
