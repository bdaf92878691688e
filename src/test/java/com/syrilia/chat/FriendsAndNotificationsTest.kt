/*
 * Tests the friend list, the add-friend dialog, user cards and system notifications reached from
 * the 消息 tab, plus Android message notifications and the intents they carry. Each test signs a
 * user in, creates other users through the API, and drives the UI with Compose test actions.
 * Outcomes are checked through the IM client, the API, toasts or the shadow NotificationManager.
 */
package com.syrilia.chat

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.syrilia.chat.data.AuthResp
import com.tencent.imsdk.v2.ImCloud
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class FriendsAndNotificationsTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { has(text) }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private val im get() = ChatApplication.imClient

    /** Signs [name] in and opens the 消息 tab, as the root hosts it. */
    private fun openChatTab(name: String): AuthResp = launchSignedIn(name, compose).also {
        // Waits for 私聊, which shows once the tab's list is up.
        compose.onNodeWithText("消息").performClick()
        waitFor("私聊")
    }

    @Test
    fun friendsAreGroupedSearchedOpenedAndDeleted() {
        openChatTab("alice")
        val bob = register("bob")
        val carol = register("carol")
        // Friends are added on the IM side before the 好友 tab opens, so the list loads them when
        // first shown.
        runBlocking { im.addFriend(bob.im_user_id); im.addFriend(carol.im_user_id) }
        tap("好友")
        waitFor("carol")
        assertEquals(3, compose.onAllNodesWithText("B").fetchSemanticsNodes().size) // header, avatar, index bar
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("car")
        // Typing car filters bob out.
        compose.waitUntil(10_000) { !has("bob") }
        tap("carol")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("更多").fetchSemanticsNodes().isNotEmpty() }
        // The < text leads back from the chat to the list.
        tap("<")
        tap("好友")
        waitFor("bob")
        // With the search gone both friends show; index 0 is bob's button, as B sorts first.
        compose.onAllNodesWithContentDescription("删除好友")[0].performClick()
        compose.waitUntil(10_000) { !has("bob") }
        // Only carol is left on the IM friend list.
        assertEquals(listOf(carol.im_user_id), runBlocking { im.getFriendListImIds() })

        ImCloud.reset() // the IM session is gone: the delete must show as failed
        compose.onNodeWithContentDescription("删除好友").performClick()
        // The failure is reported and carol stays listed.
        waitFor("删除失败")
        assertTrue(has("carol"))
    }

    @Test
    fun addFriendDialogSearchesAndAdds() {
        openChatTab("alice")
        val bob = register("bob")
        tap("好友")
        compose.onNodeWithContentDescription("添加").performClick()
        // The field is found by its placeholder text; bo partly matches bob.
        compose.onNodeWithText("搜索用户名或 ID").performTextInput("bo")
        tap("搜索")
        waitFor("bob")
        tap("bob")
        // Tapping a result sends the request and closes the dialog.
        compose.waitUntil(10_000) { !has("添加好友") }
        assertEquals("已发送好友申请", ShadowToast.getTextOfLatestToast())
        // bob is now on alice's IM friend list, and the 好友 tab shows him.
        assertEquals(listOf(bob.im_user_id), runBlocking { im.getFriendListImIds() })
        waitFor("bob")
        tap("bob")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("更多").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun userCardFromFollowNotificationFollowsAddsRemarksAndChats() {
        val alice = openChatTab("alice")
        val bob = register("bob")
        // bob's follow leads to a notification for alice under 系统通知.
        runBlocking { apiFor(bob.token).followUser(alice.uid) }
        waitFor("系统通知")
        tap("系统通知")
        waitFor("👤 新的关注")
        tap("👤 新的关注")
        // The card shows the follower's uid.
        waitFor("ID: ${bob.uid}")
        tap("关注")
        waitFor("已关注")
        // Checked through the API: alice now follows bob.
        assertEquals(true, runBlocking { apiFor(alice.token).checkFollowStatus(bob.uid).data["following"] })
        tap("加好友")
        compose.waitForIdle()
        assertEquals(listOf(bob.im_user_id), runBlocking { im.getFriendListImIds() })
        tap("备注")
        compose.onNode(hasSetTextAction()).performTextInput("Bobby")
        tap("确定")
        compose.waitUntil(10_000) { !has("编辑备注") && has("Bobby") }
        tap("发消息")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("更多").fetchSemanticsNodes().isNotEmpty() }
        // The chat shows the remark rather than the username.
        assertTrue(has("Bobby"))
    }

    @Test
    fun likeNotificationOpensThePostAndClearAllEmptiesThePage() {
        val alice = openChatTab("alice")
        val bob = register("bob")
        val postId = runBlocking { apiFor(alice.token).createPost(mapOf("content" to "my first post")).data["post_id"]!! }
        runBlocking { apiFor(bob.token).likePost(postId) }
        // bob adds 100 newer posts, so the liked post is not among the hundred newest.
        runBlocking { repeat(100) { apiFor(bob.token).createPost(mapOf("content" to "newer $it")) } }
        waitFor("系统通知")
        tap("系统通知")
        waitFor("💗 收到新的点赞")
        tap("💗 收到新的点赞")
        waitFor("my first post")
        // Returning from the post leads back to the list holding 系统通知.
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("系统通知")
        tap("系统通知")
        // Clearing all needs confirming; afterwards the empty-page text shows.
        compose.onNodeWithContentDescription("清除全部").performClick()
        tap("确定")
        waitFor("暂无系统通知")
    }

    @Test
    fun messageNotificationObeysSettingsAndItsTapOpensTheChat() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alice = openChatTab("alice")
        val bob = register("bob")
        val manager = ctx.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(manager)
        val settings = NotificationSettingsManager.getInstance(ctx)
        ImCloud.sendC2CText(bob.im_user_id, alice.im_user_id, "ping")
        // Checked right after the send, with no wait: exactly one notification must be posted.
        val n = nm.allNotifications.single()
        // Sound is on before the settings change.
        assertTrue(n.sound != null)
        settings.setSoundEnabled(false)
        settings.setVibrationEnabled(false)
        ImCloud.sendC2CText(bob.im_user_id, alice.im_user_id, "ping again")
        // Still only one notification is listed after the second message, and it now has no sound.
        assertNull(nm.allNotifications.single().sound)
        val channel = manager.getNotificationChannel(nm.allNotifications.single().channelId)
        // The channel it was posted on has sound and vibration off too.
        assertTrue(channel.sound == null && !channel.shouldVibrate())
        settings.setNotificationEnabled(false)
        // Cancelling what is posted lets the count after quiet reflect only new notifications.
        manager.cancelAll()
        ImCloud.sendC2CText(bob.im_user_id, alice.im_user_id, "quiet")
        assertEquals(0, nm.allNotifications.size)
        // n is the first notification; the intent saved in its PendingIntent names bob as the peer
        // to open.
        val tapIntent: Intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(bob.im_user_id, tapIntent.getStringExtra("open_peer_id"))
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val launchIntent = activity.intent
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        // ActivityScenario knows its activity by the launch intent, to close it
        fun deliver(intent: Intent) { onNewIntent.invoke(activity, intent); activity.intent = launchIntent }
        // bob likes a new post of alice's so that the 系统通知 page has a like notification to show
        // before the intent arrives.
        runBlocking { apiFor(bob.token).likePost(apiFor(alice.token).createPost(mapOf("content" to "p")).data["post_id"]!!) }
        waitFor("系统通知")
        tap("系统通知")
        waitFor("💗 收到新的点赞")
        // Delivering the tap intent while that page is open switches to bob's chat.
        deliver(tapIntent)
        waitFor("ping again")
        // The chat shows bob and not the tab list's 私聊 label.
        assertTrue(has("bob") && !has("私聊"))
        tap("<")
        tap("系统通知")
        waitFor("💗 收到新的点赞")
        // chat_subtab 1 returns to the 私聊 list and leaves the notification page.
        deliver(Intent().putExtra("chat_subtab", 1))
        waitFor("私聊")
        assertTrue(!has("💗 收到新的点赞"))
    }
}
