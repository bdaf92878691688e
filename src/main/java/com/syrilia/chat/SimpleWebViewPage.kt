/*
 * Shows a top bar with a back button above a full-size WebView with JavaScript turned on. The
 * factory stores the created WebView in webViewObj. That change restarts the LaunchedEffect keyed
 * on it, which passes the url and holder to loadBotPanelUrl, and the effect also reruns when url
 * changes. The DisposableEffect, keyed on Unit, hands the same holder to
 * BotManagementPageDisposable once.
 */
package com.syrilia.chat

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** 全屏网页：标题栏带返回，下面是加载 [url] 的 WebView（离开时销毁）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SimpleWebViewPage(url: String, title: String, onBack: () -> Unit) {
    val webViewObj = remember { mutableStateOf<WebView?>(null) }
    LaunchedEffect(url, webViewObj.value) { loadBotPanelUrl(url, webViewObj) }
    DisposableEffect(Unit) { BotManagementPageDisposable(webViewObj) }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text(title) }, navigationIcon = { TextButton(onClick = onBack) { Text("返回") } })
        AndroidView({ c ->
            WebView(c).apply {
                settings.javaScriptEnabled = true
                // A plain WebViewClient makes clicked links load inside this view rather than in
                // an outside browser app.
                webViewClient = WebViewClient()
                webViewObj.value = this
            }
        }, Modifier.fillMaxSize())
    }
}
