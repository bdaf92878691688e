/*
 * Builds the post detail screen as a function applied to a LazyListScope, adding the post body,
 * then the interaction bar, then the comment section. The MutableState holders come from the
 * caller and are handed on to the child content objects. Reads and writes by those children
 * therefore land in the caller's state. The comment list and its loading flag are read as plain
 * values when the function runs.
 */
package com.syrilia.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.CommentItem
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.PostItem
import kotlinx.coroutines.CoroutineScope

class PostDetailLazyColumnContent(
    private val me: MeResp?,
    private val postState: MutableState<PostItem?>,
    private val hasFollowedState: MutableState<Boolean>,
    private val selectedUserIdState: MutableState<String?>,
    private val showUserDetailState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val context: Context,
    private val onRefresh: (() -> Unit)?,
    private val viewerImagesState: MutableState<List<String>>,
    private val viewerStartIndexState: MutableState<Int>,
    private val showImageViewerState: MutableState<Boolean>,
    private val postId: String,
    private val onBack: () -> Unit,
    private val onReport: ((targetId: String) -> Unit)?,
    private val likeCountState: MutableState<Int>,
    private val hasLikedState: MutableState<Boolean>,
    private val hasFavoritedState: MutableState<Boolean>,
    private val commentsState: MutableState<List<CommentItem>>,
    private val commentsLoadingState: MutableState<Boolean>,
    private val replyingToState: MutableState<CommentItem?>
) : (LazyListScope) -> Unit {
    /**
     * Calls happen in a fixed order, so the display order is always post, then interactions, then
     * comments; reordering these calls reorders the screen.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            PostDetailItemContent(me, postState, hasFollowedState, selectedUserIdState, showUserDetailState, scope, api, context, onRefresh, viewerImagesState, viewerStartIndexState, showImageViewerState, postId, onBack).invoke()
        }
        lazyColumn.item {
            PostDetailInteractionContent(onReport, postId, likeCountState, hasLikedState, hasFavoritedState, scope, api, onRefresh, context).invoke()
        }
        // Reading commentsState.value here means a new comment list only appears when this
        // function runs again. The three adapters connect comment actions to reply selection, a
        // like toast and opening the user detail.
        lazyColumn.commentListSection(commentsState.value, commentsLoadingState.value, PostDetailReplySelect(replyingToState), PostDetailCommentLikeToast(context), PostDetailUserOpen(selectedUserIdState, showUserDetailState))
    }
}
