/*
 * Renders one group-chat message as a row holding an avatar, a header with the sender's name,
 * badges and send time, and a colored bubble. The bubble holds text, an image thumbnail, a voice
 * player or a placeholder. The message's elem type decides what goes in the bubble, while the
 * result of detectAtType decides the bubble color and whether text is drawn in black. Sender names
 * come from the message fields and then the remark manager, while the caller's user cache and role
 * map feed the VIP, bot and owner/admin badges. Gestures are handed up through the callback
 * parameters, except that an image tap with no usable URL shows a toast instead.
 */
package com.syrilia.chat.groupchat

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.syrilia.chat.Avatar
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.RemarkManager
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.voice.VoiceMessageBubble
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSoundElem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: play state, roles, remarks and cached users all arrive as parameters,
 * so badges and the playing indicator change only when the caller passes new values.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GroupChatMessageBubble(
    message: V2TIMMessage,
    me: MeResp?,
    userCache: Map<String, UserItem>,
    memberRoleMap: Map<String, Int>,
    remarkManager: RemarkManager,
    playingMessageId: String?,
    onAvatarClick: (userId: String, displayName: String, avatarUrl: String?) -> Unit,
    onAvatarLongClick: (userId: String, displayName: String) -> Unit,
    onImageClick: (String) -> Unit,
    onMessageLongClick: (V2TIMMessage) -> Unit,
    onVoiceClick: suspend (V2TIMSoundElem, messageId: String) -> Unit,
    onVoiceLongClick: (V2TIMMessage) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope
) {
    val ctx = LocalContext.current
    // isSelf decides the side of the row, and also whether the sender header and the clickable
    // avatar appear at all.
    val isMe = message.isSelf
    // 获取发送者ID
    val senderUserId: String = message.sender ?: ""
    // 确保nickname总是有值，不会为null
    // 优先级：群昵称(nameCard) > 发送者昵称(nickName) > 用户ID(senderUserId) > 默认值("未知用户")
    // 注意：如果nameCard或nickName为空字符串，也要降级到下一个选项
    val nickname: String = message.nameCard?.takeIf { it.isNotEmpty() }
        ?: message.nickName?.takeIf { it.isNotEmpty() }
        ?: senderUserId.takeIf { it.isNotEmpty() }
        ?: "未知用户"
    // A missing face URL becomes "" and is used for both sides' avatars. The HH:mm time uses the
    // device's default locale and time zone, so a timestamp of 3600 seconds becomes 3,600,000 ms
    // and shows as 01:00 only in a UTC zone.
    val faceUrl: String = message.faceUrl ?: ""
    // 消息时间（秒级时间戳转为毫秒）
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp * 1000))
    
    // 获取V2TIMMessage的elemType
    // V2TIM_ELEM_TYPE_TEXT = 1, V2TIM_ELEM_TYPE_IMAGE = 3, V2TIM_ELEM_TYPE_SOUND = 4
    val v2TimElemType = message.elemType
    
    // The three flags compare one elemType, so at most one is true. When none matches, the bubble
    // falls to the last, placeholder branch.
    val isTextMessage = v2TimElemType == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT
    val isImageMessage = v2TimElemType == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE
    val isSoundMessage = v2TimElemType == V2TIMMessage.V2TIM_ELEM_TYPE_SOUND
    
    // 检测@信息
    val myImUserId = me?.im_user_id
    // Computed once per composition and used twice: for the bubble background here, and for the
    // black-versus-theme text color inside the bubble.
    val atType = detectAtType(message, myImUserId)
    
    val bubbleColor = when (atType) {
        AtType.AT_ALL -> Color(0xFFFF6B6B) // 红色背景（@全体）
        AtType.AT_ME -> Color(0xFFFFD93D) // 黄色背景（@我）
        AtType.NONE -> {
            // 发送者消息使用primaryContainer，接收者消息使用surfaceVariant
            if (isMe) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        }
    }
    
    // 获取消息内容（如果是图片或语音，单独处理）
    val contentText = if (isTextMessage) {
        // 文本消息：使用 textElem
        message.textElem?.text ?: ""
    } else if (isImageMessage) {
        // 图片消息：显示占位文本
        "[图片]"
    } else if (isSoundMessage) {
        // 语音消息：显示占位文本
        "[语音]"
    } else {
        // 其他消息类型：显示不支持的占位文本
        "[暂不支持的消息类型]"
    }
    
    // Own messages are pushed to the end of the full-width row. The avatar is emitted before the
    // column for others and after it for self, so each avatar sits at the outer edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 对方头像
        if (!isMe) {
            // Both avatar gestures are ignored when the sender ID is blank, which is always the
            // case when message.sender was null and replaced by "" above.
            Box(Modifier.combinedClickable(
                onClick = { 
                    if (senderUserId.isNotBlank()) {
                        // The callback gets the fallback nickname, not the remark shown in the
                        // header. For example, nameCard "" and nickName "abc" pass "abc" even if a
                        // remark exists.
                        onAvatarClick(senderUserId, nickname, faceUrl)
                    }
                },
                onLongClick = {
                    if (senderUserId.isNotBlank()) {
                        onAvatarLongClick(senderUserId, nickname)
                    }
                }
            )) {
                Avatar(url = faceUrl, name = nickname, size = 40.dp)
            }
            Spacer(Modifier.width(8.dp))
        }

        // Caps the header-and-bubble column at 280 dp. Its alignment mirrors the row so both parts
        // hug the sender's side.
        Column(
            Modifier.widthIn(max = 280.dp),
            horizontalAlignment = if (isMe) Alignment.End else Alignment.Start
        ) {
            // 对方消息显示用户名及标志，随后显示时间
            Row(
                modifier = Modifier.padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // For own messages this whole block is skipped, leaving only the time above the
                // bubble. The remark wins only when it is not blank, so a remark of spaces falls
                // back to nickname, while for nameCard only an empty string falls through.
                if (!isMe) {
                    // 保存backendUser用于后续使用
                    val backendUser = userCache[senderUserId]
                    
                    // 备注名优先，否则使用nickname
                    val displayName: String = remarkManager.getRemark(senderUserId)?.takeIf { it.isNotBlank() } ?: nickname
                    
                    // 显示用户名（可能是备注名）
                    Text(
                        text = displayName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    
                    // 显示VIP标志（如果用户是VIP）
                    if (backendUser != null && (backendUser.vip_level ?: 0) > 0) {
                        // vip_status == 1 或 is_vip_valid 为 true 时才显示
                        val isVipActive = backendUser.vip_status == 1 || backendUser.is_vip_valid == true
                        // Shown only when vip_level is above zero (null counts as 0) and either
                        // flag holds. For example, level 2 with vip_status 0 and is_vip_valid true
                        // shows VIP2, but level 2 with vip_status 0 and is_vip_valid null shows
                        // nothing.
                        if (isVipActive) {
                            Spacer(Modifier.width(4.dp))
                            Badge(
                                containerColor = Color(0xFFFFD700), // 金色
                                contentColor = Color.White
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // vip_level is already known to be positive here, so the label
                                    // reads like VIP3.
                                    Text(
                                        text = "VIP${backendUser.vip_level}",
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                    
                    // 显示商家/Bot标志
                    val isBotById = senderUserId.lowercase() == "bot" || backendUser?.username?.lowercase() == "bot"
                    // The match ignores case and checks either the sender ID or the cached
                    // username, so a sender "BOT" or a cached username "Bot" both get the badge.
                    // With no cache entry, only the ID is checked.
                    if (isBotById) {
                        Spacer(Modifier.width(4.dp))
                        Badge(
                            containerColor = Color(0xFF9C27B0), // 紫色
                            contentColor = Color.White
                        ) {
                            Text("商家bot")
                        }
                    }
                    
                    // 显示群主/管理员标志（400 = 群主，300 = 管理员）
                    val senderRole = memberRoleMap[senderUserId]
                    // Senders missing from memberRoleMap give null and get no badge. Any role
                    // other than owner or admin also shows nothing, since this when has no else
                    // branch.
                    when (senderRole) {
                        V2TIM_GROUP_MEMBER_ROLE_OWNER -> {
                            // 群主标志：金色
                            Spacer(Modifier.width(4.dp))
                            Badge(
                                containerColor = Color(0xFFFFD700) // 金色
                            ) {
                                Text("群主")
                            }
                        }
                        V2TIM_GROUP_MEMBER_ROLE_ADMIN -> {
                            // 管理员标志：绿色
                            Spacer(Modifier.width(4.dp))
                            Badge(
                                containerColor = Color(0xFF4CAF50) // 绿色
                            ) {
                                Text("管理员")
                            }
                        }
                    }
                    
                    // Separates the badges from the time, and exists only for others' messages.
                    Spacer(Modifier.width(8.dp))
                }
                
                // 时间
                Text(
                    time, 
                    style = MaterialTheme.typography.bodySmall, 
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            
            // 🔧 气泡样式 - @消息高亮
            Surface(
                modifier = Modifier
                    .combinedClickable(
                        onClick = { 
                            // 图片消息点击：浏览大图
                            if (isImageMessage) {
                                // Only image bubbles react to a tap, and long presses on any
                                // bubble go to onMessageLongClick. The tap prefers the original
                                // image, then the large one, while the bubble below displays a
                                // thumbnail first, so the tap and the display may use different
                                // entries of the same list.
                                val imageElem = message.imageElem
                                val imageList = imageElem?.imageList
                                // 优先获取原图，如果没有则获取大图或第一张图片
                                val originalImage = imageList?.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN }
                                    ?: imageList?.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE }
                                    ?: imageList?.firstOrNull()
                                val imageUrl = originalImage?.url
                                // A null or empty URL, including a missing or empty image list,
                                // ends in a short toast instead of opening the viewer.
                                if (!imageUrl.isNullOrEmpty()) {
                                    onImageClick(imageUrl)
                                } else {
                                    Toast.makeText(ctx, "图片URL不可用", Toast.LENGTH_SHORT).show()
                                }
                            }
                            // 其他消息类型暂不处理点击事件
                        },
                        onLongClick = { onMessageLongClick(message) }
                    ),
                shape = MaterialTheme.shapes.medium,
                color = bubbleColor,
                tonalElevation = 1.dp  // 轻微的色调抬升
            ) {
                // 检查是否是语音消息
                if (isSoundMessage) {
                    // 语音消息气泡
                    val soundElem = message.soundElem
                    // A sound message without a sound element falls back to placeholder text.
                    if (soundElem != null) {
                        Box(Modifier.padding(4.dp)) {
                            // isPlaying is true only when playingMessageId equals this message's
                            // ID, so a null playingMessageId marks no bubble as playing.
                            VoiceMessageBubble(
                                duration = soundElem.duration,
                                isPlaying = playingMessageId == message.msgID,
                                isSelf = isMe,
                                onClick = {
                                    scope.launch {
                                        // onVoiceClick is a suspend function while the click
                                        // lambda is not, so it is launched in the caller's scope
                                        // and runs only as long as that scope is active.
                                        onVoiceClick(soundElem, message.msgID)
                                    }
                                },
                                onLongPress = { onVoiceLongClick(message) }
                            )
                        }
                    } else {
                        // soundElem为null时显示普通文本
                        Text(
                            "[语音]",
                            modifier = Modifier.padding(10.dp),
                            color = when (atType) {
                                // Black text is used on both highlight backgrounds, and plain
                                // bubbles use onSurface.
                                AtType.AT_ALL, AtType.AT_ME -> Color.Black
                                AtType.NONE -> MaterialTheme.colorScheme.onSurface
                            }
                        )
                    }
                } else if (isImageMessage) {
                    // 图片消息气泡
                    val imageElem = message.imageElem
                    val imageList = imageElem?.imageList
                    // There are three outcomes: a chosen entry with a URL shows the image, a
                    // chosen entry without one shows a loading placeholder, and a null or empty
                    // list shows the plain image placeholder.
                    if (imageList != null && imageList.isNotEmpty()) {
                        // 获取缩略图（如果没有则尝试大图，再退回第一张）
                        // V2TIM_IMAGE_TYPE_THUMB = 1 (缩略图), V2TIM_IMAGE_TYPE_LARGE = 2 (大图)
                        val thumbImage = imageList.firstOrNull { it.type == 1 } ?: // 尝试获取缩略图
                                        imageList.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE } ?: // 尝试获取大图
                                        imageList.firstOrNull() // 获取第一张图片
                        // A null URL becomes "", which routes to the loading placeholder rather
                        // than AsyncImage. A found image is bounded to 200 by 200 dp, and Fit
                        // keeps its aspect ratio.
                        val imageUrl = thumbImage?.url ?: ""
                        
                        // 确保URL存在再显示图片
                        if (imageUrl.isNotEmpty()) {
                            // 使用 Coil 加载图片
                            AsyncImage(
                                model = imageUrl,
                                contentDescription = "图片消息",
                                modifier = Modifier
                                    .widthIn(max = 200.dp)
                                    .heightIn(max = 200.dp),
                                contentScale = ContentScale.Fit
                            )
                        } else {
                            // 如果URL为空，显示占位文本
                            Text(
                                "[图片加载中...]",
                                modifier = Modifier.padding(10.dp),
                                color = when (atType) {
                                    AtType.AT_ALL, AtType.AT_ME -> Color.Black
                                    AtType.NONE -> MaterialTheme.colorScheme.onSurface
                                }
                            )
                        }
                    } else {
                        // 如果没有图片列表，显示占位文本
                        Text(
                            "[图片]",
                            modifier = Modifier.padding(10.dp),
                            color = when (atType) {
                                AtType.AT_ALL, AtType.AT_ME -> Color.Black
                                AtType.NONE -> MaterialTheme.colorScheme.onSurface
                            }
                        )
                    }
                } else if (isTextMessage) {
                    // For text messages contentText is the text element's text, or "" when the
                    // element or its text is null, which gives an empty padded bubble. Unsupported
                    // types in the next branch keep onSurfaceVariant text even when highlighted.
                    Text(
                        contentText, 
                        modifier = Modifier.padding(10.dp),
                        // @消息高亮背景下使用黑色字体，否则使用默认字体颜色
                        color = when (atType) {
                            AtType.AT_ALL, AtType.AT_ME -> Color.Black
                            AtType.NONE -> MaterialTheme.colorScheme.onSurface
                        }
                    )
                } else {
                    // 其他消息类型，显示占位文本
                    Text(
                        contentText, 
                        modifier = Modifier.padding(10.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        // 己方头像
        if (isMe) {
            // The own avatar has no click handlers and is built from the same message fields as
            // the other side's avatar.
            Spacer(Modifier.width(8.dp))
            Avatar(url = faceUrl, name = nickname, size = 40.dp)
        }
    }
}
