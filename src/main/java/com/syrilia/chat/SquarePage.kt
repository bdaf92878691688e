/*
 * Builds the square and home tabs in Compose. SquarePage keeps the feed, paging and overlay states
 * and swaps between feed, compose, post detail and report views through one screen state. HomePage
 * lists server recommendations, and PostComposePage and ReportPostPage are the two form screens.
 * Data flows from ApiService calls into remembered states, recomposition turns those states into
 * UI, and taps write them back. The feed pages by SQUARE_PAGE_SIZE, with a footer item that shows
 * loading, errors, a next-page trigger or an empty notice. The small composables at the end draw
 * rows shared by these screens.
 */
package com.syrilia.chat

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.data.PostItem
import com.syrilia.chat.data.RecommendationItem
import com.syrilia.chat.data.ReportReason
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Page size also serves as the end-of-feed test: a page shorter than this means nothing more is
 * expected.
 */
private const val SQUARE_PAGE_SIZE = 20

// The pages' coroutine scopes run on Main, so the toasts and state writes after each request stay on the main thread.

/** The square tab: the feed (广场 / 市场) and, in its place, compose, post detail and report. */
@Composable
fun SquarePage(api: ApiService, im: IMClient, me: MeResp?) {
    // The scope lives as long as SquarePage stays composed; leaving cancels any load or action it
    // launched.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val ctx = LocalContext.current
    // screen picks which of the four views fills the page; detail and report both read
    // selectedPostId with !!, so it must be set before switching to them.
    val screen = remember { mutableStateOf(SquareScreen.FEED) }
    val squareTab = remember { mutableStateOf(SquareTab.SQUARE) }
    val selectedPostId = remember { mutableStateOf<String?>(null) }
    val posts = remember { mutableStateOf<List<PostItem>>(emptyList()) }
    val page = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    // loading starts true so the footer shows a spinner on the first frame, before load(1) has
    // begun.
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }
    val selectedUserId = remember { mutableStateOf<String?>(null) }
    val showUserDetail = remember { mutableStateOf(false) }
    val viewerUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    val viewerIndex = remember { mutableStateOf(0) }
    val showViewer = remember { mutableStateOf(false) }
    // A plain map rather than a state: writes to it trigger no recomposition, and it lives only
    // while this page is composed.
    val userCache = remember { mutableMapOf<String, UserItem>() }
    // Loads page p: page 1 replaces the list and any other page appends, so load(1) also serves as
    // refresh. A nonzero code or an exception puts the message in err and leaves posts and page
    // unchanged. Example: three full pages and then 7 items give 67 posts, page 4 and hasMore
    // false.
    suspend fun load(p: Int) {
        loading.value = true
        err.value = null
        try {
            val r = api.squarePosts(page = p, limit = SQUARE_PAGE_SIZE)
            if (r.code == 0) {
                posts.value = if (p == 1) r.data.items else posts.value + r.data.items
                page.value = p
                // hasMore is a guess from the page size: exactly 20 items set it even if no more
                // exist, while 19 clear it.
                hasMore.value = r.data.items.size == SQUARE_PAGE_SIZE
            } else err.value = r.msg
        } catch (e: Exception) {
            err.value = e.message
        } finally {
            loading.value = false
        }
    }
    // reload always restarts from page 1 in a new coroutine and does not cancel a load still
    // running.
    val reload: () -> Unit = { scope.launch { load(1) } }
    LaunchedEffect(Unit) { load(1) }
    val toFeed = { screen.value = SquareScreen.FEED }

    // Only one branch is composed at a time, so leaving FEED drops its list together with the like
    // and follow states remembered per item.
    when (screen.value) {
        SquareScreen.FEED -> Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                TabRow(squareTab.value.ordinal) { SquarePageTabContent(squareTab) }
                // Only the square tab has a list; on the other tab the area below the tabs stays
                // empty.
                if (squareTab.value == SquareTab.SQUARE) {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Items are keyed through PostIdMapper, so remembered state stays with its
                        // post when the list grows or reloads.
                        items(posts.value, key = PostIdMapper) { item ->
                            val hasFollowed = remember { mutableStateOf(false) }
                            val hasLiked = remember { mutableStateOf(false) }
                            val likeCount = remember(item) { mutableStateOf(item.like_count) }
                            // Runs once per post id, and the liked lookup is called before the
                            // follow lookup in the same coroutine.
                            LaunchedEffect(item.post_id) {
                                loadLikedStatus(api, item, hasLiked)
                                loadFollowStatus(item, me, api, hasFollowed)
                            }
                            Card(Modifier.fillMaxWidth().clickable(onClick = OpenPostDetailAction(item, selectedPostId, screen))) {
                                // The content object gets the card's column scope through
                                // invoke(this), along with the page's shared states and this
                                // item's like, follow and count states.
                                SquareFeedItemContent(item, postImages(item), me, selectedUserId, showUserDetail, hasFollowed, scope, api, ctx,
                                    loading, err, posts, viewerUrls, viewerIndex, showViewer, hasLiked, likeCount, selectedPostId, screen).invoke(this)
                            }
                        }
                        // The footer shows the first matching case: a spinner while loading, a
                        // retry button once err is set, the next-page trigger while hasMore, and
                        // the empty text only when nothing is loaded and no more is expected.
                        item {
                            when {
                                loading.value -> Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                                err.value != null -> TextButton(reload, Modifier.fillMaxWidth()) { Text("加载失败：${err.value}，点击重试") }
                                hasMore.value -> LaunchedEffect(page.value) { load(page.value + 1) }
                                posts.value.isEmpty() -> Text("暂无动态", Modifier.fillMaxWidth().padding(20.dp), color = Color(0xFF999999))
                            }
                        }
                    }
                }
            }
            FloatingActionButton({ screen.value = SquareScreen.COMPOSE_POST }, Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
                Icon(Icons.Filled.Edit, "发布动态")
            }
        }
        // A finished post returns to the feed and reloads page 1 so the new post can appear;
        // backing out only returns.
        SquareScreen.COMPOSE_POST -> PostComposePage(api, toFeed) { toFeed(); reload() }
        // The last lambda receives a post id, stores it and opens the report screen, which then
        // reads it with !!.
        SquareScreen.POST_DETAIL -> PostDetailPage(api, im, selectedPostId.value!!, me, toFeed, reload) {
            selectedPostId.value = it
            screen.value = SquareScreen.REPORT_POST
        }
        // Leaving the report page goes to the feed, not back to the detail page it came from.
        SquareScreen.REPORT_POST -> ReportPostPage(api, selectedPostId.value!!, toFeed)
    }

    // The dialogs sit outside the when, so the image viewer and the user card can open over any
    // view, driven only by their own flags.
    if (showViewer.value) ImageViewerDialog(viewerUrls.value, viewerIndex.value) { showViewer.value = false }
    val uid = selectedUserId.value
    // The user card needs both the flag and a non-null id; closing clears only the flag, so the
    // last id stays until another is chosen.
    if (showUserDetail.value && uid != null) {
        UserDetailDialog(api, im, peerId = uid, userCache = userCache, onDismiss = { showUserDetail.value = false }, onStartChat = PostDetailOpenPeer)
    }
}

/** The home tab: what the server recommends, a post (opens its detail) or a user (opens the user card). */
@Composable
fun HomePage(api: ApiService, im: IMClient, me: MeResp?) {
    val items = remember { mutableStateOf<List<RecommendationItem>>(emptyList()) }
    val openPost = remember { mutableStateOf<String?>(null) }
    val openUser = remember { mutableStateOf<String?>(null) }
    val userCache = remember { mutableMapOf<String, UserItem>() }
    // Recommendations load once per entry; a nonzero code or an exception leaves the list empty
    // with no message.
    LaunchedEffect(Unit) {
        try {
            val r = api.recommendations()
            if (r.code == 0) items.value = r.data
        } catch (_: Exception) { }
    }
    val postId = openPost.value
    // While a post is open its detail replaces the whole list, and clearing openPost from its back
    // callback brings the list back.
    if (postId != null) {
        PostDetailPage(api, im, postId, me, { openPost.value = null })
    } else {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(items.value) { rec ->
                val post = rec.post
                val user = rec.user
                // The name prefers the post's author, then the recommended user, and falls back to
                // empty text.
                val name = post?.username ?: user?.username ?: ""
                // A post item opens the post; otherwise the user's uid opens the user card, and
                // with neither set openUser stays null and nothing opens.
                Card(Modifier.fillMaxWidth().clickable { if (post != null) openPost.value = post.post_id else openUser.value = user?.uid }) {
                    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(post?.avatar_url ?: user?.avatar_url, name, 44.dp)
                        Column(Modifier.weight(1f)) {
                            Text(name, fontWeight = FontWeight.SemiBold)
                            // Post items show at most the first 100 characters of content through
                            // previewText; user items show the bio.
                            Text(post?.let { previewText(it.content, 100) } ?: user?.bio ?: "", maxLines = 2, color = Color(0xFF666666), fontSize = 14.sp)
                            rec.reason?.let { Text(it, color = PrimaryPurple, fontSize = 11.sp) }
                        }
                    }
                }
            }
        }
    }
    val uid = openUser.value
    if (uid != null) {
        UserDetailDialog(api, im, peerId = uid, userCache = userCache, onDismiss = { openUser.value = null }, onStartChat = PostDetailOpenPeer)
    }
}

/** Write a post: text, images, tags, options; 发布 uploads the images, then creates the post. */
@Composable
private fun PostComposePage(api: ApiService, onBack: () -> Unit, onPosted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val text = remember { mutableStateOf("") }
    val uris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val tags = remember { mutableStateOf<List<String>>(emptyList()) }
    val tagInput = remember { mutableStateOf("") }
    // visibility holds a display label, the same form the label map in PostSubmitTask expects; it
    // starts on 公开可见, which maps to public.
    val visibility = remember { mutableStateOf("公开可见") }
    val isAnonymous = remember { mutableStateOf(false) }
    val showLocation = remember { mutableStateOf(false) }
    val showVisibilityDialog = remember { mutableStateOf(false) }
    val posting = remember { mutableStateOf(false) }
    // Picked images are appended, so a second pick keeps the first batch, and a cancelled pick
    // adds nothing.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris.value = uris.value + it }
    val back = BackIfNotPosting(onBack, posting)
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text("发布动态", Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The button is disabled while posting is true, so it cannot start a second submit
            // until the first one clears the flag.
            TextButton(PostSubmitAction(context, scope, text, api, onPosted, { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
                posting, uris, visibility, isAnonymous, showLocation, tags), enabled = !posting.value) { Text(if (posting.value) "发布中…" else "发布") }
        }
        // The counter turns orange from 450 characters on, with 500 passed as the limit: 449
        // characters show grey and 450 orange.
        PostComposeCounterContent(text, 500, text.value.length, if (text.value.length >= 450) Color(0xFFFF9800) else Color(0xFF999999))
        Row(Modifier.padding(horizontal = 20.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            uris.value.forEachIndexed { i, uri ->
                Box(Modifier.size(80.dp)) {
                    AsyncImage(uri, "已选图片", Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                    Icon(Icons.Filled.Close, "移除图片", Modifier.align(Alignment.TopEnd).size(20.dp).clickable(onClick = RemovePickedImage(uris, i)))
                }
            }
            // The add tile always follows the thumbnails, so more images can be picked at any
            // time.
            Box(Modifier.size(80.dp).background(Color(0xFFF0F0F0), RoundedCornerShape(8.dp)).clickable(onClick = PickImagesClick(pickImages)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.AddPhotoAlternate, "添加图片", tint = Color(0xFF999999))
            }
        }
        Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Tags are typed into tagInput and handed to AddTag together with the tag list; the
            // placeholder names a limit of five.
            OutlinedTextField(tagInput.value, UpdateTagInput(tagInput), Modifier.weight(1f), placeholder = { Text("添加标签（最多5个）") }, singleLine = true)
            TextButton(AddTag(tagInput, tags)) { Text("添加") }
        }
        Row(Modifier.padding(horizontal = 8.dp).horizontalScroll(rememberScrollState())) { tags.value.forEach { PostComposeTagLabel(it, tags)() } }
        PostComposeOptionsContent(isAnonymous, showLocation, showVisibilityDialog, visibility)()
    }
    // The visibility dialog is composed only while its flag is true; dismissing it from outside
    // clears the flag.
    if (showVisibilityDialog.value) {
        Dialog({ showVisibilityDialog.value = false }) {
            Surface(shape = RoundedCornerShape(16.dp)) { VisibilityOptionsContent(visibility, showVisibilityDialog) }
        }
    }
}

/** Report a post: a reason from the server's list, an optional detail text, then submit. */
@Composable
private fun ReportPostPage(api: ApiService, postId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val reasons = remember { mutableStateOf<List<ReportReason>>(emptyList()) }
    val selectedReason = remember { mutableStateOf<String?>(null) }
    val detailText = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // The detail input object is remembered once and stays bound to detailText for the page's
    // lifetime.
    val detail = remember { ReportDetailContent(detailText) }
    // Reasons load once; on failure the list stays empty and only the header, detail input and
    // submit button show.
    LaunchedEffect(Unit) {
        try {
            val r = api.getReportReasons()
            if (r.code == 0) reasons.value = r.data.reasons
        } catch (_: Exception) { }
    }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text("举报动态", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Text("请选择举报原因", Modifier.padding(horizontal = 20.dp), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        reasons.value.forEach { r ->
            Row(Modifier.fillMaxWidth().clickable { selectedReason.value = r.type }.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selectedReason.value == r.type, { selectedReason.value = r.type })
                Column {
                    Text(r.label, fontSize = 15.sp)
                    Text(r.description, color = Color(0xFF999999), fontSize = 12.sp)
                }
            }
        }
        detail.Content()
        // The submit handler gets the selected reason, the post id, detailText and the submitting
        // flag, and the button stays disabled while submitting is true.
        Button(SubmitReportClick(context, scope, selectedReason, api, postId, null, onBack, submitting, detailText),
            Modifier.fillMaxWidth().padding(20.dp), enabled = !submitting.value) { Text("提交举报") }
    }
}

/** [text] cut to [limit] characters, with an ellipsis when cut. */
internal fun previewText(text: String, limit: Int): String = if (text.length > limit) text.take(limit) + "…" else text

/** A feed card's action: icon and count; [active] draws the icon red. */
@Composable
internal fun PostActionButton(icon: ImageVector, count: Int, tint: Color, active: Boolean = false, onClick: () -> Unit) {
    // Only the icon turns red when active, while the count keeps the passed tint; the padding
    // comes after clickable, so the 8.dp margin also takes taps.
    Row(Modifier.clickable(onClick = onClick).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = if (active) Color(0xFFFF4757) else tint)
        Text("$count", color = tint, fontSize = 13.sp)
    }
}

/** An option row of the compose page: gradient icon tile, title and subtitle, and a switch; the whole row toggles. */
@Composable
internal fun PublishOptionRow(icon: ImageVector, gradient: List<Color>, title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable gives a tap anywhere on the row the flipped value; the Switch has a null handler,
    // so it only shows the state.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).background(Brush.linearGradient(gradient), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
        }
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Color(0xFF999999), fontSize = 12.sp)
        }
        Switch(checked, null)
    }
}

/** One choice of the visibility dialog, outlined and ticked when selected. */
@Composable
internal fun VisibilityOption(icon: ImageVector, title: String, description: String, selected: Boolean, onClick: () -> Unit) {
    // A selected option draws its icon and border purple and adds a check mark; an unselected one
    // keeps a grey border and no mark.
    val tint = if (selected) PrimaryPurple else Color(0xFF666666)
    Row(Modifier.fillMaxWidth().border(1.dp, if (selected) PrimaryPurple else Color(0xFFE0E0E0), RoundedCornerShape(12.dp))
        .clickable(onClick = onClick).padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = tint)
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(description, color = Color(0xFF999999), fontSize = 12.sp)
        }
        if (selected) Icon(Icons.Filled.Check, null, tint = PrimaryPurple)
    }
}
