package com.syrilia.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.syrilia.chat.data.TokenStore
import java.net.URLEncoder

/** 机器人管理：群的机器人面板网页，带登录 token 与群号打开。 */
@Composable
fun BotManagementPage(groupId: String, groupName: String, tokenStore: TokenStore, onBack: () -> Unit) {
    val token by tokenStore.tokenFlow().collectAsState(initial = null)
    // Nothing loads until the token is read (a blank URL is skipped).
    val botPanelUrl = token?.let { "https://admin.example/web/bot?token=$it&group_id=${URLEncoder.encode(groupId, "UTF-8")}" } ?: ""
    SimpleWebViewPage(botPanelUrl, "机器人管理 · $groupName", onBack)
}
