/*
 * Discards any playback error, because the throwable is neither logged nor rethrown.
 */
package com.syrilia.chat

internal object VoicePlaybackErrorHandler : (Throwable) -> Unit {
    override fun invoke(e: Throwable) { /* ignore */ }
}
