/*
 * Single activity entry point: it passes the launch intent and any later intents to ChatNavState,
 * and asks for notification permission on Android 13 and above when it is not yet granted. It then
 * builds the token store and the API client, takes the IM client from ChatApplication, and hands
 * all three to the Compose root.
 */
package com.syrilia.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.syrilia.chat.data.ApiClient
import com.syrilia.chat.data.TokenStore

class MainActivity : ComponentActivity() {

    /* ──────────────  通知权限  ────────────── */
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    /* ──────────────  生命周期入口  ────────────── */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* 1) 记录启动 intent */
        ChatNavState.acceptIntent(intent)

        /* 2) Android 13+ 询问通知权限 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The result callback ignores the answer, so the request repeats on each onCreate
            // while the permission is still missing.
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        /* 3) 初始化依赖 */
        val tokenStore = TokenStore(this)
        val api = ApiClient.create(tokenStore)
        val imClient = ChatApplication.imClient   // 🔸 单例获取

        /* 4) Compose UI */
        setContent {
            SyriliaAppComp(api, tokenStore, imClient)   // 仅 3 个参数
        }
    }

    /* ──────────────  处理新 intent ────────────── */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the launch intent.
        setIntent(intent)
        ChatNavState.acceptIntent(intent)
    }
}
