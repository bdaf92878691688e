package com.syrilia.chat

/**
 * @file: IM 失败回调忽略 Throwable
 * @path: com/syrilia/chat/IgnoreThrowableOnError.kt
 */
internal object IgnoreThrowableOnError : (Throwable) -> Unit {
    /**
     * Cancellation handler passed to resume. The cause is dropped without action.
     */
    override fun invoke(cause: Throwable) = Unit
}
