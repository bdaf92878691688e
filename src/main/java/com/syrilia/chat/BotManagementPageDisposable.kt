package com.syrilia.chat

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class BotManagementPageDisposable(
    private val webViewObj: MutableState<WebView?>
) : DisposableEffectResult {
    // Stops and tears down the WebView when the effect leaves composition.
    override fun dispose() {
        webViewObj.value?.let { wv ->
            wv.stopLoading()
            // Passing true also deletes the disk cache.
            wv.clearCache(true)
            // Destroy comes last because the WebView is unusable afterwards.
            wv.destroy()
        }
    }
}
