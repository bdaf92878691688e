/*
 * Renders one post as a card in the square feed. The card shows a header with the author's avatar,
 * name, ID and time, then a follow or visibility action, a text preview, an image grid, tags, and
 * a row for likes, comments and reports. All state comes from the caller as MutableState values.
 * User taps write into these values to open the user detail view, the image viewer, or the comment
 * and report screens. The companion helpers launch API calls on the given scope on the main
 * dispatcher, then write results back into that state or report them through toasts.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.PostItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every MutableState here is owned by the caller and only read or written by this class. A write
 * such as showViewer or screen is picked up by whichever composable reads the same state.
 */
internal class SquareFeedItemContent(
    private val item: PostItem,
    private val images: List<String>,
    private val me: MeResp?,
    private val selectedUserId: MutableState<String?>,
    private val showUserDetail: MutableState<Boolean>,
    private val hasFollowed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val ctx: Context,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val posts: MutableState<List<PostItem>>,
    private val viewerUrls: MutableState<List<String>>,
    private val viewerIndex: MutableState<Int>,
    private val showViewer: MutableState<Boolean>,
    private val hasLiked: MutableState<Boolean>,
    private val likeCount: MutableState<Int>,
    private val selectedPostId: MutableState<String?>,
    private val screen: MutableState<SquareScreen>
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the author block only the width left over after the action
                // button, so a long name cannot push the button out of the row.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Anonymous authors cannot be opened
                    Box(modifier = Modifier.clickable(enabled = !item.is_anonymous) { openUserDetail(selectedUserId, showUserDetail, item.author_uid) }) {
                        // When username is null, the avatar label falls back to author_uid, the
                        // same fallback used by the name text below.
                        Avatar(item.avatar_url, item.username ?: item.author_uid, 45.dp)
                    }
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(text = item.username ?: item.author_uid, color = Color(4281545523L), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            if (item.is_anonymous) {
                                Surface(shape = RoundedCornerShape(3.dp), color = Color(4294962158L)) {
                                    Text(text = "匿名", fontSize = 10.sp, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp))
                                }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The ID and its separator appear only for a non-anonymous post whose
                            // author_uuid is non-null. Otherwise the row holds just created_at,
                            // shown exactly as received.
                            if (!item.is_anonymous) {
                                val authorUuid = item.author_uuid
                                if (authorUuid != null) {
                                    Text(text = "ID: $authorUuid", color = PrimaryPurple, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                                    Text(text = " · ", color = Color(4288256409L), fontSize = 12.sp)
                                }
                            }
                            Text(text = item.created_at, color = Color(4288256409L), fontSize = 12.sp)
                        }
                    }
                }
                // Anonymous posts get no action button at all, even when the viewer is the author.
                if (!item.is_anonymous) {
                    // Own posts get the visibility action, other authors the follow button
                    if (me?.uid == item.author_uid) {
                        TextButton(
                            onClick = { hidePost(scope, api, item, ctx, loading, err, posts) }
                        ) {
                            Text(text = "仅作者可见", fontSize = 12.sp)
                        }
                    } else {
                        // The Button's container colour is transparent, so this brush, painted by
                        // the background modifier behind it, is the colour the user sees. It is
                        // grey once followed and purple otherwise.
                        val brush = if (hasFollowed.value) Brush.linearGradient(listOf(Color(4288256409L), Color(4284900966L))) else Brush.linearGradient(listOf(PrimaryPurple, SecondaryPurple))
                        Button(
                            onClick = FollowButtonAction(scope, api, item, ctx, hasFollowed),
                            modifier = Modifier
                                .height(32.dp)
                                .background(brush, RoundedCornerShape(20.dp)),
                            shape = RoundedCornerShape(20.dp),
                            border = BorderStroke(0.dp, Color.Transparent),
                            contentPadding = PaddingValues(0.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White)
                        ) {
                            // The label follows the same hasFollowed value as the brush, so the
                            // text and colour always switch together.
                            Text(text = if (hasFollowed.value) "已关注" else "关注", fontSize = 13.sp)
                        }
                    }
                }
            }
            // previewText is given a limit of 100. maxLines = 4 with an ellipsis also caps the
            // height for text that wraps onto many lines.
            Text(text = previewText(item.content, 100), color = Color(4281545523L), fontSize = 15.sp, maxLines = 4, overflow = TextOverflow.Ellipsis, lineHeight = 22.sp)
            // The grid hands back the tapped URL, and openViewer receives both the URL and the
            // full image list.
            if (!images.isEmpty()) {
                PostImageGrid(images, 3, true) { clickedUrl ->
                    openViewer(images, viewerUrls, viewerIndex, showViewer, clickedUrl)
                }
            }
            // A null tags list is treated like an empty one, so the whole tag row is skipped.
            val tags = item.tags ?: emptyList()
            if (!tags.isEmpty()) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start), verticalAlignment = Alignment.Top) {
                    // At most three tags, the rest as a count
                    for (str in tags.take(3)) {
                        Surface(shape = RoundedCornerShape(10.dp), color = Color(4294309887L)) {
                            Text(text = str, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                        }
                    }
                    // For example, five tags show three chips followed by "+2".
                    if (tags.size > 3) {
                        Text(text = "+${tags.size - 3}", color = Color(4288256409L), fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }
            HorizontalDivider(color = Color(4294309365L))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
                // The filled heart is used while hasLiked is true and the outline otherwise, so
                // the icon changes as soon as toggleLike writes the server's answer.
                val icon = if (hasLiked.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder
                PostActionButton(icon, likeCount.value, Color(4288256409L), hasLiked.value) { toggleLike(scope, api, item, ctx, hasLiked, likeCount) }
                // The comment count is read from the item and is not changed by this card.
                PostActionButton(Icons.Default.ChatBubbleOutline, item.comment_count, Color(4288256409L)) { openComments(item, selectedPostId, screen) }
                // The report button always shows a count of 0.
                PostActionButton(Icons.Default.Report, 0, Color(4288256409L)) { openReport(item, selectedPostId, screen) }
            }
        }
    }

    companion object {
        /**
         * authorUid is stored as given, including null. Setting showUserDetail is what opens the
         * detail view.
         */
        private fun openUserDetail(selectedUserId: MutableState<String?>, showUserDetail: MutableState<Boolean>, authorUid: String?) {
            selectedUserId.value = authorUid
            showUserDetail.value = true
        }

        /**
         * Asks the server to make the post private. A response code of 0 shows a success toast,
         * and any other code shows the server's msg. A thrown error goes to err instead of a
         * toast. loading is reset to false on both paths.
         */
        private fun hidePost(scope: CoroutineScope, api: ApiService, item: PostItem, ctx: Context, loading: MutableState<Boolean>, err: MutableState<String?>, posts: MutableState<List<PostItem>>) {
            scope.launch(Dispatchers.Main) {
                try {
                    val resp = api.setPostVisibility(item.post_id, mapOf("visibility" to "private"))
                    toast(ctx, if (resp.code == 0) "已设为仅作者可见" else resp.msg)
                    loading.value = false
                } catch (e: Throwable) {
                    err.value = e.message ?: "设为仅作者可见失败"
                    loading.value = false
                }
            }
        }

        /**
         * indexOf returns the first match, so duplicate URLs open at their first copy. For
         * example, with images [a, b, a], tapping the third image gives index 0.
         */
        private fun openViewer(images: List<String>, viewerUrls: MutableState<List<String>>, viewerIndex: MutableState<Int>, showViewer: MutableState<Boolean>, clickedUrl: String) {
            viewerUrls.value = images
            viewerIndex.value = images.indexOf(clickedUrl)
            showViewer.value = true
        }

        /**
         * openComments and openReport store the same post_id and differ only in the screen value
         * they set. The caller reads screen to decide which page to show.
         */
        private fun openComments(item: PostItem, selectedPostId: MutableState<String?>, screen: MutableState<SquareScreen>) {
            selectedPostId.value = item.post_id
            screen.value = SquareScreen.POST_DETAIL
        }

        private fun openReport(item: PostItem, selectedPostId: MutableState<String?>, screen: MutableState<SquareScreen>) {
            selectedPostId.value = item.post_id
            screen.value = SquareScreen.REPORT_POST
        }

        /**
         * hasLiked and likeCount are replaced with the server's liked and like_count instead of
         * being flipped locally, so repeated taps always end at the server's state. When the
         * response is not ok or the call throws, both states are left untouched and a toast is shown.
         */
        private fun toggleLike(scope: CoroutineScope, api: ApiService, item: PostItem, ctx: Context, hasLiked: MutableState<Boolean>, likeCount: MutableState<Int>) {
            // Launching on Dispatchers.Main keeps the state writes and the Toast call on the main
            // thread after likePost returns.
            scope.launch(Dispatchers.Main) {
                try {
                    val actionResp = api.likePost(item.post_id)
                    if (actionResp.code == 0) {
                        // Comparing with == true means a missing or non-Boolean liked value counts
                        // as not liked.
                        hasLiked.value = actionResp.data["liked"] == true
                        // Casting to Number accepts whatever numeric type the decoder produced, so
                        // a Double 12.0 becomes 12. A missing or null like_count throws here and
                        // is handled by the catch below.
                        likeCount.value = (actionResp.data["like_count"] as Number).toInt()
                    } else {
                        toast(ctx, "未成功：${actionResp.msg}")
                    }
                } catch (e: Throwable) {
                    toast(ctx, e.message ?: "点赞失败")
                }
            }
        }

        /**
         * Shared by hidePost and toggleLike, and always shown with the short duration.
         */
        private fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }
}
