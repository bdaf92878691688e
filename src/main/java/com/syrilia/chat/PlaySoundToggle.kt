/*
 * Toggles voice playback for one message, with playingMessageId recording which message is
 * currently playing. A tap on the playing message stops the player and clears the id. Any other
 * tap launches a coroutine that finds a source: the local path, or else a URL fetched through a
 * callback. It then starts the player and marks this message as playing, and the completion
 * callback passed to play clears the id again.
 */
package com.syrilia.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrilia.chat.voice.VoicePlayer
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSoundElem
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class PlaySoundToggle(private val m: V2TIMMessage, private val voicePlayer: VoicePlayer, private val scope: CoroutineScope, private val playingMessageId: MutableState<String?>, private val soundElem: V2TIMSoundElem, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // The check compares msgID, so a tap on a different message while one is playing takes the
        // start branch below.
        if (playingMessageId.value == m.msgID) {
            // 停止播放
            voicePlayer.stop()
            playingMessageId.value = null
        } else {
            // 开始播放
            scope.launch {
                android.util.Log.d("ChatDetail", "=== 开始获取语音路径 ===")
                val localPath = soundElem.path
                android.util.Log.d("ChatDetail", "getPath() = '$localPath'")

                // 优先使用本地路径，否则获取下载URL
                val voiceUrl = if (localPath.isNullOrEmpty()) {
                    android.util.Log.d("ChatDetail", "⬇️ 本地路径为空，异步获取下载URL")
                    // This bridges the callback API into the coroutine, and each callback resumes
                    // exactly once. An error resumes with null, so it reaches the "file
                    // unavailable" toast below rather than throwing.
                    suspendCancellableCoroutine<String?> { continuation ->
                        soundElem.getUrl(object : V2TIMValueCallback<String> {
                            override fun onSuccess(url: String?) {
                                continuation.resume(url)
                            }

                            override fun onError(code: Int, desc: String?) {
                                // 获取下载URL失败
                                continuation.resume(null)
                            }
                        })
                    }
                } else {
                    android.util.Log.d("ChatDetail", "✅ 使用本地路径")
                    localPath
                }

                if (!voiceUrl.isNullOrEmpty()) {
                    android.util.Log.d("ChatDetail", "🎵 开始播放: $voiceUrl")
                    voicePlayer.play(voiceUrl) {
                        playingMessageId.value = null
                    }
                    // The id is set only after play is called with a non-empty source, so a failed
                    // lookup never marks the message as playing.
                    playingMessageId.value = m.msgID // 设置播放状态
                } else {
                    android.util.Log.e("ChatDetail", "❌ 语音路径为空")
                    android.widget.Toast.makeText(ctx, "语音文件不可用", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
