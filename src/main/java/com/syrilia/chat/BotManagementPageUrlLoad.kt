/*
 * Loads the bot panel URL into the held WebView, skipping blank URLs and an absent WebView.
 */
package com.syrilia.chat

import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal suspend fun loadBotPanelUrl(
    botPanelUrl: String,
    webViewObj: MutableState<WebView?>
) {
    if (botPanelUrl.isNotBlank()) {
        // When the state holds no WebView, nothing loads and nothing is logged.
        webViewObj.value?.let { wv ->
            Log.d("BotManagement", "LaunchedEffect: URL 变化为 $botPanelUrl")
            wv.loadUrl(botPanelUrl)
        }
    }
}
