/*
 * Shows the system notification inbox. On entry it pulls up to 100 messages from the one-to-one
 * conversation with notification_bot through IMClient and marks that conversation read.
 * parseNotificationMessage turns each text message into a NotificationItem, and the list is shown
 * newest first. Four pieces of Compose state (list, loading flag, error text and dialog flag)
 * drive a single when that picks spinner, error with retry, empty hint or list, in that priority.
 * Tapping a row routes by item type to the post-detail or user-profile callback, and the delete
 * action asks for confirmation before clearing the conversation through IMClient.
 */
package com.syrilia.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.launch

/**
 * Callers supply the IM client and the navigation callbacks; onOpenUserProfile defaults to a
 * no-op, so follow notifications do nothing when it is omitted.
 */
@Composable
fun SystemNotificationPage(
    im: IMClient,
    onBack: () -> Unit,
    onOpenPostDetail: (String) -> Unit,
    onOpenUserProfile: (String) -> Unit = {}
) {
    // This scope is tied to this composable, so coroutines launched from the handlers here are
    // cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    // Each load or clear replaces the parsed notifications wholesale; nothing is ever appended.
    var messages by remember { mutableStateOf<List<NotificationItem>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than the empty hint before the
    // initial load finishes.
    var loading by remember { mutableStateOf(true) }
    // A non-null value moves the page to the failure screen, which outranks the list in the when
    // below, so a failed clear also hides a still-populated list until retry.
    var error by remember { mutableStateOf<String?>(null) }
    var showClearDialog by remember { mutableStateOf(false) }

    // 加载通知消息
    fun loadMessages() {
        // Each call, including a retry, launches a separate load, and the state writes inside it
        // trigger recomposition.
        scope.launch {
            loading = true
            error = null
            try {
                // lastMsg = null asks for the newest page; only those 100 are shown and older
                // notifications are not paged in.
                val allMsgs = im.getC2CHistory("notification_bot", count = 100, lastMsg = null)
                // Messages that parseNotificationMessage rejects drop out here, and sorting by
                // timestamp descending puts the newest first whatever order history returns.
                messages = allMsgs.mapNotNull { msg ->
                    parseNotificationMessage(msg)
                }.sortedByDescending { it.time }
            } catch (e: Exception) {
                error = e.message
            } finally {
                // Placed in finally so the spinner clears on both success and failure.
                loading = false
            }
        }
    }

    // 清除所有消息
    fun clearAllMessages() {
        scope.launch {
            try {
                // The result is read as a pair: first is the success flag, second is detail text
                // shown in the failure message.
                val result = im.deleteC2CMessages("notification_bot")
                if (result.first) {
                    // On success the local list is emptied without refetching.
                    messages = emptyList()
                } else {
                    error = "清除失败: ${result.second}"
                }
            } catch (e: Exception) {
                error = "清除失败: ${e.message}"
            }
        }
    }

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // loadMessages launches its own coroutine and returns at once, so the read-marking below
        // starts without waiting for the load.
        loadMessages()

        // 通知已读
        scope.launch {
            // Marks the whole notification_bot conversation read as soon as the page opens,
            // whether or not loading succeeds.
            im.markC2CRead("notification_bot")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                },
                actions = {
                    // 清除按钮
                    IconButton(onClick = { showClearDialog = true }) {
                        // The tint only signals whether there is anything to clear; the button
                        // opens the dialog even when the list is empty.
                        Icon(
                            Icons.Default.Delete,
                            "清除全部",
                            tint = if (messages.isNotEmpty()) Color.Red else Color.Gray
                        )
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters: loading wins over error and error over empty, so a retry shows
            // the spinner, and the empty hint appears only after a load that returns no items.
            when {
                loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                error != null -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("加载失败: $error", color = MaterialTheme.colorScheme.error)
                        // Retry goes through the same loader, which resets error to null before
                        // fetching.
                        Button(onClick = { loadMessages() }, modifier = Modifier.padding(top = 8.dp)) {
                            Text("重试")
                        }
                    }
                }
                messages.isEmpty() -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.Notifications,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = Color.Gray
                        )
                        Text(
                            text = "暂无系统通知",
                            modifier = Modifier.padding(top = 16.dp),
                            color = Color.Gray
                        )
                    }
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        // Click routing lives here, so the row itself only decides whether it is
                        // clickable.
                        items(messages) { item ->
                            // 点击整个消息项
                            NotificationMessageItem(
                                item = item,
                                onClick = {
                                    when (item.type) {
                                        "like", "comment", "favorite" -> {
                                            // Post-related types navigate only if the hidden POST
                                            // marker was found; otherwise the tap does nothing.
                                            item.postId?.let { onOpenPostDetail(it) }
                                        }
                                        "follow" -> {
                                            // Follow notifications open a profile using the id
                                            // from the USER marker.
                                            item.userId?.let { onOpenUserProfile(it) }
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
    
    // 清除确认对话框
    if (showClearDialog) {
        // Composed after the Scaffold but rendered as a dialog window over it; dismissing or
        // cancelling only resets the flag.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text("清除系统通知") },
            text = { Text("确定要清除所有系统通知吗？此操作不可恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        clearAllMessages()
                    }
                ) {
                    // Confirming closes the dialog first and then launches the clear, so the
                    // dialog does not wait for the result.
                    Text("确定", color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    Text("取消")
                }
            }
        )
    }
}

/**
 * Returns null when the message has no text element, holds only blank lines, or any step throws.
 * The expected body is a title line, a "name action" line and a bracketed excerpt, plus optional
 * hidden markers.
 */
private fun parseNotificationMessage(msg: V2TIMMessage): NotificationItem? {
    return try {
        // Non-text messages return null here and are filtered out by the caller's mapNotNull.
        val content = msg.textElem?.text ?: return null
        val timestamp = msg.timestamp

        // 解析内容格式：
        // 标题
        // 用户名 动作
        // 「内容」

        val lines = content.lines().filter { it.isNotBlank() }
        // Blank lines are removed first, so the indexes below count only non-blank lines.
        if (lines.isEmpty()) return null

        val firstLine = lines[0]
        // The checks run top to bottom on the title line only, so a title matching both the like
        // and comment markers is typed "like". Anything unmatched becomes "unknown", which gets no
        // navigation and the default icon.
        val type = when {
            firstLine.contains("💗") || firstLine.contains("赞") -> "like"
            firstLine.contains("💬") || firstLine.contains("评论") -> "comment"
            firstLine.contains("👤") || firstLine.contains("关注") -> "follow"
            firstLine.contains("⭐") || firstLine.contains("收藏") -> "favorite"
            else -> "unknown"
        }

        // 第二行，用户名 + 动作
        val secondLine = lines.getOrNull(1) ?: ""

        // 提取用户名（取第一个空格前的部分）
        val userName = secondLine.split(" ").firstOrNull() ?: ""

        // 第三行，具体内容（去除两侧的引号）
        val contentLine = lines.getOrNull(2) ?: ""
        // Strips brackets and spaces from the ends only: "「nice post」" becomes "nice post", while
        // brackets inside the text stay.
        val cleanContent = contentLine.trim('「', '」', ' ')

        // 提取postId（通过消息中的隐藏标记，格式：<!--POST:id-->）
        var postId: String? = null
        var commentId: String? = null
        var userId: String? = null
        try {
            // The markers are searched in the full text, not the split lines, and the id runs up
            // to the first '>', so "<!--POST:42-->" yields "42". A missing marker leaves the field
            // null.
            postId = Regex("<!--POST:([^>]+)-->").find(content)?.groupValues?.getOrNull(1)
            commentId = Regex("<!--COMMENT:([^>]+)-->").find(content)?.groupValues?.getOrNull(1)
            userId = Regex("<!--USER:([^>]+)-->").find(content)?.groupValues?.getOrNull(1)
        } catch (e: Exception) {
            // 标记解析失败时保留已取得的值
        }

        // The excerpt is re-wrapped: a second line "Amy liked" with excerpt "hi" gives "Amy liked
        // 「hi」", and with no excerpt the result ends in a space. userName is the text before the
        // first space of the second line, or empty.
        NotificationItem(
            type = type,
            title = firstLine.trim(),
            content = "$secondLine ${if (cleanContent.isNotEmpty()) "「$cleanContent」" else ""}",
            time = timestamp,
            postId = postId,
            commentId = commentId,
            userName = userName,
            userId = userId
        )
    } catch (e: Exception) {
        // Any parsing exception drops only this message instead of failing the whole load.
        null
    }
}

/**
 * A stateless row with an icon circle, title, content, an optional navigation hint and the time,
 * all styled by item.type.
 */
@Composable
private fun NotificationMessageItem(
    item: NotificationItem,
    onClick: () -> Unit
) {
    // Clickability depends on type alone, so an item of one of these types with no id still
    // accepts taps, and the page's handler then does nothing.
    val hasNavigation = item.type in listOf("like", "comment", "favorite", "follow")

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = hasNavigation, onClick = onClick),
        color = Color.White
    ) {
        Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 图标
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(
                        when (item.type) {
                            "like" -> Color(0xFFFFEBEE)
                            "comment" -> Color(0xFFE3F2FD)
                            "favorite" -> Color(0xFFFFF9C4)
                            "follow" -> Color(0xFFF3E5F5)
                            else -> Color.LightGray
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon and its tint follow the same type mapping as the background; unknown
                // types fall back to the notification icon in gray.
                Icon(
                    imageVector = when (item.type) {
                        "like" -> Icons.Default.Favorite
                        "comment" -> Icons.Default.Chat
                        "favorite" -> Icons.Default.Star
                        "follow" -> Icons.Default.Person
                        else -> Icons.Default.Notifications
                    },
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = when (item.type) {
                        "like" -> Color(0xFFE91E63)
                        "comment" -> Color(0xFF2196F3)
                        "favorite" -> Color(0xFFFFC107)
                        "follow" -> Color(0xFF9C27B0)
                        else -> Color.Gray
                    }
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // 内容
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.title,
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = item.content,
                    color = Color.DarkGray,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
                // 可点击提示
                if (item.type in listOf("like", "comment", "favorite") && item.postId != null) {
                    // The hint appears only when the id needed for navigation is present, matching
                    // the conditions in the page's click handler.
                    Text(
                        text = "点击查看详情 →",
                        color = Color(0xFF2196F3),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                } else if (item.type == "follow" && item.userId != null) {
                    Text(
                        text = "点击查看TA的主页 →",
                        color = Color(0xFF9C27B0),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // item.time is the raw message timestamp, and formatTime renders it.
                Text(
                    text = formatTime(item.time),
                    color = Color.Gray,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}
