package com.syrilia.chat

/**
 * BASE_URL and IM_SDKAPPID; ChatApplication passes IM_SDKAPPID to IMClient.
 */
object AppConfig {
    const val BASE_URL = "https://im.chat.example"
    const val IM_SDKAPPID: Int = 0
}
