/*
 * Tests the square feed, composing posts, post details, reporting and the home recommendations.
 * Posts are created directly through the backend API before the app is driven. feedOf reads the
 * feed back as a given user to confirm what the UI did. tap and toastIs wait before acting or
 * reading. The @After hook waits until no indeterminate spinner is left, so no request is still
 * running when the next test resets the main looper.
 */
package com.syrilia.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.syrilia.chat.data.AuthResp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * A tall 400×1000 dp screen, so more of the feed and the detail page fits without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class SquareTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(5000) { shows(text) }
    /**
     * Waits for the text, then clicks in the unmerged tree, so a text inside a merged clickable
     * can still be targeted.
     */
    private fun tap(text: String) = waitFor(text).also { compose.onNodeWithText(text, useUnmergedTree = true).performClick() }
    /**
     * waitForIdle inside each poll lets pending work run before the latest toast is read.
     */
    private fun toastIs(text: String) = compose.waitUntil(5000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }
    private fun post(auth: AuthResp, content: String, images: List<String> = emptyList()) =
        runBlocking { apiFor(auth.token).createPost(mapOf("content" to content, "images" to images)) }
    /**
     * Page 1, up to 20 posts, as auth's user sees it.
     */
    private fun feedOf(auth: AuthResp) = runBlocking { apiFor(auth.token).squarePosts(1, 20) }.data.items

    /** No request is left in flight (its spinner still turning) when the next test resets the main looper. */
    @After
    fun settle() = compose.waitUntil(5000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun feedHidesOwnPostLikesFollowsAndOpensDetailAndUser() {
        val bob = register("bob")
        post(bob, "bob says hi")
        val alice = launchSignedIn("alice", compose)
        post(alice, "mine")
        tap("广场")
        waitFor("bob says hi")
        // Hides alice's own post; bob's feed must then no longer contain it.
        tap("仅作者可见")
        toastIs("已设为仅作者可见")
        assertTrue(feedOf(bob).none { it.content == "mine" })
        tap("关注")
        toastIs("已关注")
        compose.onAllNodesWithText("0", useUnmergedTree = true)[3].performClick() // bob's card: like, comment, report
        // The like count goes from 0 to 1, and the backend agrees.
        waitFor("1")
        assertEquals(1, feedOf(bob).single().like_count)
        tap("B")
        waitFor("加好友")
        tap("关闭")
        tap("bob says hi")
        waitFor("动态详情")
    }

    @Test
    fun composePublishesImagesTagsAndOptions() {
        val alice = launchSignedIn("alice", compose)
        tap("广场")
        compose.onNodeWithContentDescription("发布动态").performClick()
        tap("发布")
        toastIs("请输入内容")
        compose.onNodeWithText("Share your amateur astronomy experience…").performTextInput("stars")
        // "stars" is 5 characters, so the counter reads 5 / 500.
        waitFor("5 / 500")
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
        repeat(2) { i ->
            compose.onNodeWithContentDescription("添加图片").performClick()
            // Lets the click start the picker before the recorded request is read.
            compose.waitForIdle()
            val pick = shadowOf(activity).nextStartedActivityForResult
            val file = File(ctx.cacheDir, "p$i.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Both picks show a remove button; removing the first leaves one image.
        compose.waitUntil(5000) { compose.onAllNodes(hasContentDescription("移除图片")).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasContentDescription("移除图片"))[0].performClick()
        // Six tags are added but the limit is five, so f is dropped.
        for (t in listOf("a", "b", "c", "d", "e", "f")) {
            compose.onNodeWithText("添加标签（最多5个）").performTextInput(t)
            tap("添加")
        }
        tap("匿名发布")
        tap("显示位置")
        tap("可见范围")
        tap("好友可见")
        tap("发布")
        toastIs("发布成功")
        val p = feedOf(alice).single()
        assertEquals("stars", p.content)
        assertEquals(listOf("a", "b", "c", "d", "e"), p.tags)
        assertEquals("friends", p.visibility)
        assertTrue(p.is_anonymous && p.show_location)
        // Two images picked and one removed leave one on the post.
        assertEquals(1, postImages(p).size)
    }

    @Test
    fun postDetailLikesFavoritesFollowsCommentsRepliesViewsReportsAndDeletes() {
        val bob = register("bob")
        // Two image URLs, so the viewer later counts 1/2.
        post(bob, "bob's sky", listOf("http://img/1.jpg", "http://img/2.jpg"))
        val alice = launchSignedIn("alice", compose)
        post(alice, "alice's own")
        tap("广场")
        waitFor("bob's sky")
        tap("bob's sky")
        compose.waitUntil(5000) { feedOf(bob).any { it.view_count == 1 } } // the detail has loaded its like/favorite status
        // The like counter reads 0 before the tap and 1 after.
        tap("0")
        waitFor("1")
        tap("收藏")
        waitFor("已收藏")
        tap("关注")
        waitFor("已关注")
        compose.onNodeWithText("写评论…").performTextInput("nice")
        tap("发送")
        waitFor("nice")
        // The reply targets alice's comment and is shown as 回复 @alice：yo.
        tap("回复")
        compose.onNodeWithText("写评论…").performTextInput("yo")
        tap("发送")
        waitFor("回复 @alice：yo")
        compose.onAllNodes(hasContentDescription("图片"))[0].performClick()
        waitFor("1/2")
        // Tapping the counter closes the viewer.
        tap("1/2")
        tap("B")
        waitFor("加好友")
        tap("关闭")
        tap("举报")
        waitFor("举报动态")
        compose.onNodeWithContentDescription("返回").performClick()
        // alice opens her own post, which offers 删除.
        tap("alice's own")
        tap("删除")
        toastIs("删除成功")
        assertTrue(feedOf(alice).none { it.content == "alice's own" })
        val p = feedOf(bob).single()
        assertEquals(1, p.like_count)
        // The comment and the reply both count, giving 2.
        assertEquals(2, p.comment_count)
    }

    @Test
    fun reportNeedsAReasonThenSubmits() {
        val bob = register("bob")
        post(bob, "spammy")
        launchSignedIn("alice", compose)
        tap("广场")
        waitFor("spammy")
        tap("spammy")
        waitFor("举报")
        tap("举报")
        waitFor("垃圾广告")
        tap("提交举报")
        // Submitting without a reason is refused.
        toastIs("请选择举报原因")
        tap("垃圾广告")
        compose.onNodeWithText("请描述具体情况，帮助我们更好地处理").performTextInput("ads")
        // "ads" is 3 characters, so the counter reads 3/500.
        waitFor("3/500")
        tap("提交举报")
        toastIs("举报成功，感谢您的反馈")
        waitFor("spammy")
    }

    @Test
    fun homeListsRecommendationsThatOpenPostAndUser() {
        val bob = register("bob")
        post(bob, "hot post")
        launchSignedIn("alice", compose)
        // The home tab already lists bob's post without opening 广场.
        waitFor("hot post")
        tap("hot post")
        waitFor("动态详情")
        compose.onNodeWithContentDescription("返回").performClick()
        // Back on home, the recommended-people entry opens a user card with 加好友.
        waitFor("你可能感兴趣的人")
        tap("你可能感兴趣的人")
        waitFor("加好友")
    }
}
