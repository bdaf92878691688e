/*
 * Builds the post detail interaction bar from shared Compose states and routes its clicks outward.
 * Like and favorite taps pass the scope, api, postId and the matching states to handleLike and
 * handleFavorite, which update the states. Share only shows a toast, and report forwards the post
 * id to the optional callback.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syrilia.chat.data.ApiService

/** 帖子详情页中显示点赞、收藏、分享、举报互动栏的列表项内容。 */
internal class PostDetailInteractionContent(
    private val onReport: ((String) -> Unit)?,
    private val postId: String,
    private val likeCountState: MutableState<Int>,
    private val hasLikedState: MutableState<Boolean>,
    private val hasFavoritedState: MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: ApiService,
    private val onRefresh: (() -> Unit)?,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        // Each state's value is read here, so the bar recomposes when the handlers change it. The
        // report lambda is remembered per onReport and postId, and does nothing when onReport is
        // null.
        PostInteractionBar(
            likeCount = likeCountState.value,
            hasLiked = hasLikedState.value,
            hasFavorited = hasFavoritedState.value,
            onLikeClick = { handleLike(scope, api, postId, onRefresh, context, hasLikedState, likeCountState) },
            onFavoriteClick = { handleFavorite(scope, api, postId, context, onRefresh, hasFavoritedState) },
            onShareClick = { Toast.makeText(context, "分享功能开发中", Toast.LENGTH_SHORT).show() },
            onReportClick = remember(onReport, postId) {
                { onReport?.invoke(postId) }
            }
        )
    }
}
