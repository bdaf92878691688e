/*
 * Toggles playback of a voice message. Tapping the message that is playing stops it. Any other
 * message has its local path or remote url resolved and played. playingMessageId holds the id of
 * the message now playing and is cleared on stop or by the callback passed to play.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrilia.chat.voice.VoicePlayer
import com.tencent.imsdk.v2.V2TIMSoundElem
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 处理点击语音消息进行播放或停止的逻辑
 */
class VoicePlaybackHandler(
    private val voicePlayer: VoicePlayer,
    private val ctx: Context,
    private val playingMessageId: MutableState<String?>
) {
    
    suspend operator fun invoke(soundElem: V2TIMSoundElem, msgID: String) {
        // 正在播放则停止
        if (playingMessageId.value == msgID) {
            voicePlayer.stop()
            playingMessageId.value = null
            return
        }
        
        var voiceUrl = soundElem.path
        // 本地 path 为空时取远程 url，失败则为 null
        if (voiceUrl.isNullOrEmpty()) {
            // Bridges the callback API into a suspend call; an error resumes with null instead of
            // throwing.
            voiceUrl = suspendCancellableCoroutine<String?> { cont ->
                soundElem.getUrl(object : V2TIMValueCallback<String> {
                    override fun onSuccess(url: String?) { cont.resume(url) {} }
                    override fun onError(code: Int, desc: String?) { cont.resume(null) {} }
                })
            }
        }
        
        if (!voiceUrl.isNullOrEmpty()) {
            voicePlayer.play(voiceUrl) {
                playingMessageId.value = null
            }
            playingMessageId.value = msgID
        } else {
            // Reached when both the path and the url are null or empty.
            Toast.makeText(ctx, "语音文件不可用", Toast.LENGTH_SHORT).show()
        }
    }
}
