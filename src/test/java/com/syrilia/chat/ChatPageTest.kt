/*
 * Exercises the chat UI end to end: the conversation list, a one-to-one chat and voice messages.
 * The UI is driven through Compose test actions while messages arrive via ImCloud from other
 * registered users. Positions from boundsInRoot check ordering, and the IM client's state checks
 * unread counts and history. Robolectric shadows supply activity results, media info, permissions
 * and toasts.
 */
package com.syrilia.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.syrilia.chat.data.AuthResp
import com.tencent.imsdk.v2.ImCloud
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * The h1000dp qualifier gives a tall screen, so more rows fit without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatPageTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { has(text) }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Top edge in root coordinates; a smaller value means higher on screen, which is how order is
     * compared.
     */
    private fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private val im get() = ChatApplication.imClient

    /** Signs [name] in, opens the 消息 tab, and has bob write to them; returns (name, bob). */
    private fun chatWithBob(name: String, vararg texts: String): Pair<AuthResp, AuthResp> {
        val me = launchSignedIn(name, compose)
        compose.onNodeWithText("消息").performClick()
        waitFor("私聊")
        // bob registers after the tab is open, so his messages arrive while the conversation list
        // is showing.
        val bob = register("bob")
        texts.forEach { ImCloud.sendC2CText(bob.im_user_id, me.im_user_id, it) }
        return me to bob
    }

    @Test
    fun conversationListShowsPinsDeletesAndOpens() {
        val (alice, bob) = chatWithBob("alice", "hello from bob")
        val carol = register("carol")
        ImCloud.sendC2CText(carol.im_user_id, alice.im_user_id, "hi from carol")
        waitFor("hi from carol")
        // carol wrote last, so her conversation sits above bob's.
        assertTrue(has("hello from bob") && y("carol") < y("bob"))
        // Each of the two conversations shows an unread count of 1.
        assertTrue(compose.onAllNodesWithText("1").fetchSemanticsNodes().size == 2)

        compose.onNodeWithText("bob").performTouchInput { longClick() }
        tap("置顶")
        // Pinning lifts bob above carol even though carol's message is newer.
        compose.waitUntil(10_000) { y("bob") < y("carol") }
        assertTrue(ConversationPinManager(ctx).isPinned(bob.im_user_id))

        compose.onNodeWithText("carol").performTouchInput { longClick() }
        tap("删除会话")
        tap("删除")
        compose.waitUntil(10_000) { !has("carol") }
        // Deleting the conversation also empties its history on the IM side.
        assertTrue(runBlocking { im.getC2CHistory(carol.im_user_id, 10, null) }.isEmpty())

        compose.onNodeWithContentDescription("添加").performClick()
        tap("创建群聊")
        compose.onNodeWithText("群名称").performTextInput("team")
        tap("创建")
        compose.waitUntil(10_000) { !has("群名称") }
        // The second item of each joined-group pair is compared against the name typed.
        assertTrue(runBlocking { im.getJoinedGroups() }.map { it.second } == listOf("team"))

        tap("bob")
        // The text 会话 being gone means the list has been replaced by the chat page.
        compose.waitUntil(10_000) { !has("会话") }
        compose.waitForIdle()
        // Opening the chat marks bob's messages read.
        assertTrue(im.c2cUnreadCount.value == 0L)
    }

    @Test
    fun oneToOneChatHistorySendReadDeleteImageRemarkAndMenu() {
        val (alice, bob) = chatWithBob("alice", "m1", "m2", "m3")
        waitFor("m3")
        tap("bob")
        waitFor("m1")
        // History runs oldest first, from top to bottom.
        assertTrue(y("m1") < y("m2") && y("m2") < y("m3"))

        compose.onNode(hasSetTextAction()).performTextInput("hey bob")
        compose.onNodeWithContentDescription("发送").performClick()
        waitFor("hey bob")
        assertTrue(y("m3") < y("hey bob"))
        ImCloud.sendC2CText(bob.im_user_id, alice.im_user_id, "live one")
        waitFor("live one")
        compose.waitForIdle()
        // A message arriving while the chat is open is read at once, so the unread count stays 0.
        assertTrue(im.c2cUnreadCount.value == 0L)

        compose.onNodeWithText("m1").performTouchInput { longClick() }
        tap("删除")
        compose.waitUntil(10_000) { !has("m1") }

        compose.onNodeWithContentDescription("更多功能").performClick()
        tap("相册")
        // The single resumed activity launched the picker, so its shadow holds the started
        // intents.
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val picked = File(ctx.cacheDir, "pic.png").apply {
            outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The picker is answered with a file URI to a 20x20 PNG written in the cache dir.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val edit = shadowOf(activity).nextStartedActivityForResult.intent
        // The app then starts an editor with image_path. Answering with the same path as
        // edited_path sends the image unchanged.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, Intent().putExtra("edited_path", edit.getStringExtra("image_path")))
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("图片消息").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(ShadowToast.getTextOfLatestToast() == "图片发送成功")

        compose.onNodeWithContentDescription("备注").performClick()
        compose.onNodeWithText("备注").performTextInput("Bobby")
        tap("保存")
        // Waits for the dialog title to go and for the remark to show as the peer's name.
        compose.waitUntil(10_000) { !has("设置备注") && has("Bobby") }

        compose.onNodeWithContentDescription("更多").performClick()
        tap("清空聊天记录")
        tap("清空")
        waitFor("会话")
        // Clearing returns to the conversation list and leaves no history on the IM side.
        assertTrue(runBlocking { im.getC2CHistory(bob.im_user_id, 10, null) }.isEmpty())

        // Sixty messages, p0 to p59, so there are more than the screen can show.
        repeat(60) { ImCloud.sendC2CText(bob.im_user_id, alice.im_user_id, "p$it") }
        waitFor("p59")
        tap("Bobby")
        waitFor("p59")
        // Index 59 exists only once the list holds sixty items, so the next scroll is retried
        // until it succeeds. p0 must then be shown.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(49)
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(59) }.isSuccess }
        waitFor("p0")
    }

    @Test
    fun voiceIsRecordedSentAndPlayed() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every data source reports 60,000 ms of media, so playback is still running when the test
        // checks for the playing state.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(60_000, 0) }
        chatWithBob("alice", "say something")
        waitFor("say something")
        tap("bob")
        compose.onNodeWithContentDescription("切换到语音").performClick()
        waitFor("按住 说话")
        compose.mainClock.autoAdvance = false // the recording ticks until the finger lifts
        compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
        // 200 ms of test clock lets the press register and the dialog appear while time is
        // otherwise held.
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithText("松开发送，移出按钮取消").assertExists()
        // The label has switched to the pressed text, so the release targets that node. Lifting
        // the finger finishes rather than cancels.
        compose.onNodeWithText("松开 发送").performTouchInput { up() }
        compose.mainClock.autoAdvance = true
        // A hold of about 200 ms is under one second and is sent with a duration of 1.
        waitFor("1\"")
        compose.onNodeWithContentDescription("播放").performClick()
        // Tapping play swaps the icon to 播放中; tapping that stops playback and brings 播放 back.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("播放中").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("播放中").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("播放").fetchSemanticsNodes().isNotEmpty() }
    }
}
