/*
 * Draws a chat voice-message bubble whose width grows with the clip length, plus the moving bars
 * shown while it plays. VoiceMessageBubble picks colours and the order of its children from
 * isSelf. It hands the icon to VoicePlayIcon and, only while isPlaying is true, adds
 * VoicePlayingAnimation, which builds three bars from AnimatedVoiceLine with staggered delays. No
 * playback state lives here: the caller supplies duration and isPlaying and reacts to onClick and
 * onLongPress.
 */
package com.syrilia.chat.voice

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 语音消息气泡
 * 时长显示在气泡内
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VoiceMessageBubble(
    duration: Int,           // 秒数
    isPlaying: Boolean,      // 是否正在播放
    isSelf: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongPress: (() -> Unit)? = null
) {
    // Own messages use the primary pair and others use the surface-variant pair, so bgColor and
    // contentColor must change together to keep text and icons readable.
    val bgColor = if (isSelf) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    
    val contentColor = if (isSelf) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    // 时长越长气泡越宽（最小 80dp，最大 200dp）
    val maxWidth = 80.dp + (duration * 3).coerceAtMost(120).dp

    // The width cap follows the duration: 5 seconds gives 80 + 15 = 95dp, and 40 seconds or more
    // reaches the 120dp limit, so 200dp. A null onLongPress leaves combinedClickable handling only
    // taps.
    Surface(
        modifier = modifier
            .widthIn(min = 80.dp, max = maxWidth)
            .combinedClickable(
                onLongClick = onLongPress,
                onClick = onClick
            ),
        shape = RoundedCornerShape(12.dp),
        color = bgColor
    ) {
        // wrapContentWidth keeps the children packed together, and the arrangement pushes them to
        // the bubble edge on the sender's side.
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .wrapContentWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (!isSelf) {
                // 对方：播放图标 + 时长（从左到右）
                VoicePlayIcon(isPlaying = isPlaying, tint = contentColor)
                Spacer(Modifier.width(8.dp))
                // The bars are inserted only while playing, so the content gets wider during
                // playback but is still held inside maxWidth.
                if (isPlaying) {
                    VoicePlayingAnimation(tint = contentColor)
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = "${duration}\"",
                    color = contentColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            } else {
                // 自己：时长 + 播放图标（镜像，IntrinsicSize.Min 确保等高）
                Text(
                    text = "${duration}\"",
                    color = contentColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                if (isPlaying) {
                    Spacer(Modifier.width(8.dp))
                    VoicePlayingAnimation(tint = contentColor)
                }
                Spacer(Modifier.width(8.dp))
                // The 180 degree rotation mirrors the arrow so that it points back toward the
                // duration text on this side.
                VoicePlayIcon(isPlaying = isPlaying, tint = contentColor, rotate = 180f)
            }
        }
    }
}

/**
 * Shows a speaker while playing and a play arrow otherwise, and contentDescription changes with
 * it. The rotation is applied after sizing, so it turns about the centre of the 20dp box.
 */
@Composable
private fun VoicePlayIcon(isPlaying: Boolean, tint: Color, rotate: Float = 0f) {
    Icon(
        imageVector = if (isPlaying) Icons.Filled.VolumeUp else Icons.Filled.PlayArrow,
        contentDescription = if (isPlaying) "播放中" else "播放",
        modifier = Modifier
            .size(20.dp)
            .rotate(rotate),
        tint = tint
    )
}

@Composable
private fun VoicePlayingAnimation(tint: Color) {
    Row(
        modifier = Modifier.height(16.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Delays of 0, 100 and 200 ms give each bar both a later start and a longer cycle, so the
        // bars drift out of step instead of moving together.
        repeat(3) { index ->
            AnimatedVoiceLine(tint = tint, delay = index * 100)
        }
    }
}

@Composable
private fun AnimatedVoiceLine(tint: Color, delay: Int = 0) {
    val infiniteTransition = rememberInfiniteTransition(label = "voice_line")
    // In Reverse mode the value swings from 4 to 16 and back. For the third bar each swing takes
    // 600 ms after a 200 ms start offset. The 16 maximum equals the parent Row's 16dp height, so
    // the tallest bar fills the row. Each bar has its own infinite transition, which keeps running
    // while the bar stays in composition.
    val height by infiniteTransition.animateFloat(
        initialValue = 4f,
        targetValue = 16f,
        animationSpec = infiniteRepeatable(
            animation = tween(400 + delay, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(delay)
        ),
        label = "height"
    )

    // Reading the animated height here makes the bar recompose on every animation frame, and its
    // height in dp follows the current value.
    Box(
        modifier = Modifier
            .width(2.dp)
            .height(height.dp)
            .background(tint, RoundedCornerShape(1.dp))
    )
}
