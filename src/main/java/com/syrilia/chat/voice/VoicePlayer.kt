/*
 * Each play call first releases any current MediaPlayer, so player holds at most one. The new
 * player prepares asynchronously and starts itself once ready, and both completion and error
 * release it before calling back.
 */
package com.syrilia.chat.voice

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

/** Plays one voice message at a time with MediaPlayer, from a local path or a URL. */
class VoicePlayer(private val ctx: Context) {
    private var player: MediaPlayer? = null

    /** Stops what is playing and plays [url]; [onComplete] runs when it ends or cannot be played. */
    fun play(url: String, onComplete: () -> Unit) {
        stop()
        val p = MediaPlayer()
        player = p
        try {
            p.setOnPreparedListener { it.start() }
            p.setOnCompletionListener { stop(); onComplete() }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener and onComplete runs once.
            p.setOnErrorListener { _, _, _ -> stop(); onComplete(); true }
            p.setDataSource(ctx, Uri.parse(url))
            p.prepareAsync()
        } catch (e: Exception) {
            // Reached when setDataSource or prepareAsync throws, as for an unreadable URI; the
            // caller still gets onComplete.
            stop()
            onComplete()
        }
    }

    fun stop() {
        player?.release()
        player = null
    }

    fun release() = stop()
}
