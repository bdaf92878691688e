package com.syrilia.chat

/**
 * BASE_URL and IM_SDKAPPID; ChatApplication passes IM_SDKAPPID to IMClient. BASE_URL is the
 * system property "syrilia.base_url" when set, so a run can point the app at another server.
 */
object AppConfig {
    val BASE_URL: String get() = System.getProperty("syrilia.base_url") ?: "https://im.chatapp.example"
    const val IM_SDKAPPID: Int = 0
}
