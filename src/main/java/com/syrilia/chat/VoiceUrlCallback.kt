/*
 * Bridges the IM SDK's asynchronous URL lookup to a suspended coroutine. Both success and failure
 * resume the continuation with a String?, so failures arrive as null instead of as an exception.
 */
package com.syrilia.chat

import android.util.Log

import com.tencent.imsdk.v2.V2TIMValueCallback

import kotlinx.coroutines.CancellableContinuation

/**
 * @file: 语音 URL 异步回调
 * @path: com/syrilia/chat/VoiceUrlCallback.kt
 */
class VoiceUrlCallback internal constructor(
    private val continuation: CancellableContinuation<String?>,
) : V2TIMValueCallback<String> {
    override fun onSuccess(url: String?) {
        Log.d("ChatDetail", "✅ 异步获取URL成功: $url")
        // The second argument runs only if the coroutine was already cancelled, and it does
        // nothing.
        continuation.resume(url, IgnoreThrowableOnSuccess)
    }

    override fun onError(code: Int, desc: String?) {
        Log.e("ChatDetail", "❌ 异步获取URL失败: [$code] $desc")
        // Errors resume with null, so callers cannot tell a failure from a null URL on success.
        continuation.resume(null, IgnoreThrowableOnError)
    }
}
