package com.syrilia.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.UserItem

/**
 * The backend user behind an IM id ("app_<uid>") or a backend uid, from [userCache] or else from
 * the user search, which matches ids exactly. A mutable cache keeps what was fetched.
 */
suspend fun ensureBackendUser(api: ApiService, uid: String, userCache: Map<String, UserItem>): UserItem? {
    if (uid.isBlank()) return null
    userCache[uid]?.let { return it }
    val user = try {
        api.searchUsers(uid).takeIf { it.code == 0 }?.data
            ?.firstOrNull { it.im_user_id == uid || it.uid == uid }
    } catch (_: Exception) { null } ?: return null
    (userCache as? MutableMap<String, UserItem>)?.put(uid, user)
    return user
}

/** A round avatar: the image at [url], or the first letter of [name] on a coloured disc. */
@Composable
fun Avatar(url: String?, name: String, size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(Color(0xFF8E7CC3)), contentAlignment = Alignment.Center) {
        if (url.isNullOrBlank()) {
            Text(name.take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.4f).sp)
        } else {
            AsyncImage(url, name, Modifier.size(size), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
fun AvatarCircle(url: String?, name: String, size: Dp) = Avatar(url, name, size)
