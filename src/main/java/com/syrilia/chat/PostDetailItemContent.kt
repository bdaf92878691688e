/*
 * Renders the post body in the detail list from the post held in postState and wires its taps to
 * shared states and handlers. User taps go through PostDetailUserOpen, which selects the user and
 * opens the detail popup. Image taps fill the viewer states. Follow goes to handleFollow, and
 * delete goes to handleDelete together with onBack.
 */
package com.syrilia.chat

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.PostItem

/** 帖子详情页中显示帖子正文的列表项内容。 */
internal class PostDetailItemContent(
    private val me: MeResp?,
    private val postState: MutableState<PostItem?>,
    private val hasFollowedState: MutableState<Boolean>,
    private val selectedUserIdState: MutableState<String?>,
    private val showUserDetailState: MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: ApiService,
    private val context: Context,
    private val onRefresh: (() -> Unit)?,
    private val viewerImagesState: MutableState<List<String>>,
    private val viewerStartIndexState: MutableState<Int>,
    private val showImageViewerState: MutableState<Boolean>,
    private val postId: String,
    private val onBack: () -> Unit
) {
    /**
     * postState must hold a post whenever this runs, because both the post read and the isAuthor
     * check use !! and throw on null. When me is null, isAuthor compares a null uid with
     * author_uid.
     */
    @Composable
    operator fun invoke() {
        // ==================== 帖子详情内容区 ====================
        val post = postState.value!!
        PostDetailContent(
            post = post,
            hasFollowed = hasFollowedState,
            onUserClick = remember {
                // remember without keys keeps this first callback across recompositions. That
                // callback captures this instance's state fields.
                PostDetailUserOpen(selectedUserIdState, showUserDetailState)
            },
            onFollowClick = { handleFollow(postState, scope, api, context, onRefresh, hasFollowedState) },
            onImageClick = remember {
                { images: List<String>, index: Int ->
                    viewerImagesState.value = images
                    viewerStartIndexState.value = index
                    // The flag is raised last, after the image list and start index it displays
                    // are already set.
                    showImageViewerState.value = true
                }
            },
            onDeleteClick = { handleDelete(scope, api, postId, context, onRefresh, onBack) },
            isAuthor = me?.uid == postState.value!!.author_uid
        )
    }
}
