/*
 * Builds the app-wide IM client once at process start: a TokenStore feeds an ApiClient, and
 * IMClient gets that client plus the configured SDK app ID, stored in the companion for global
 * access.
 */
package com.syrilia.chat

import android.app.Application
import android.util.Log
import com.syrilia.chat.data.ApiClient
import com.syrilia.chat.data.TokenStore
import com.syrilia.chat.im.IMClient

class ChatApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "ChatApplication onCreate")

        // 初始化全局TokenStore
        val tokenStore = TokenStore(this)

        // 初始化全局ApiClient
        val api = ApiClient.create(tokenStore)

        // 使用配置的 SDKAppID 初始化 IMClient
        imClient = IMClient(this, AppConfig.IM_SDKAPPID, api)

        Log.d(TAG, "✅ 全局IMClient已初始化")
    }

    companion object {
        private const val TAG = "ChatApplication"

        // 在 onCreate 中初始化；未初始化时访问会抛出异常
        lateinit var imClient: IMClient
            /**
             * Only this class can assign it, so every reader sees the single instance built in
             * onCreate.
             */
            private set

        /**
         * Lets callers check before reading imClient.
         */
        fun isIMClientInitialized(): Boolean = ::imClient.isInitialized
    }
}
