/*
 * Drives one MediaRecorder at a time, with recorder and file as shared state: startRecording sets
 * both, while stopRecording, cancelRecording and release clear them. A non-null recorder is what
 * counts as recording, so getCurrentDuration and the startTimer loop both stop as soon as any of
 * those ends it.
 */
package com.syrilia.chat.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import kotlinx.coroutines.delay
import java.io.File

/** Records one voice message at a time with MediaRecorder: AAC in an .m4a file in the cache dir. */
class VoiceRecorder(private val ctx: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    fun startRecording() {
        // Discards any unfinished recording and deletes its file before a new one starts.
        cancelRecording()
        val f = File.createTempFile("voice_", ".m4a", ctx.cacheDir)
        @Suppress("DEPRECATION")
        recorder = (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else MediaRecorder()).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(f.absolutePath)
            prepare()
            start()
        }
        file = f
        startedAt = System.currentTimeMillis()
    }

    /** Whole seconds recorded so far; 0 when not recording. */
    fun getCurrentDuration(): Int = if (recorder == null) 0 else ((System.currentTimeMillis() - startedAt) / 1000).toInt()

    /** Reports the duration to [onTick] every 100 ms until the recording ends. */
    suspend fun startTimer(onTick: (Int) -> Unit) {
        // Exits on the first check after release nulls recorder, so callers run it in a coroutine
        // and end it by stopping or cancelling.
        while (recorder != null) {
            onTick(getCurrentDuration())
            delay(100)
        }
    }

    /** Ends the recording: its file and length in seconds (at least 1), or null if none was running. */
    fun stopRecording(): Pair<File, Int>? {
        val f = file ?: return null
        // Read before release, which nulls recorder and would make it 0. A 400 ms hold counts 0
        // whole seconds and is reported as 1.
        val duration = getCurrentDuration().coerceAtLeast(1)
        release()
        return f to duration
    }

    /** Ends the recording and deletes its file. */
    fun cancelRecording() {
        // Captured first, because release clears file.
        val f = file
        release()
        f?.delete()
    }

    fun release() {
        recorder?.let {
            try { it.stop() } catch (_: RuntimeException) { } // stop right after start has no data
            it.release()
        }
        recorder = null
        file = null
    }
}
