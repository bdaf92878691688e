package com.syrilia.chat

/**
 * @file: Throwable 成功忽略回调
 * @path: com/syrilia/chat/IgnoreThrowableOnSuccess.kt
 */
internal object IgnoreThrowableOnSuccess : (Throwable) -> Unit {
    /**
     * Cancellation handler for the success resume. The cause is dropped without action.
     */
    override fun invoke(cause: Throwable) = Unit
}
