/*
 * Drives the group chat feature end to end under Robolectric. Each test first builds users, groups
 * and messages directly in the IM store through ImCloud, then starts the signed-in app and works
 * its Compose screens by visible text and content descriptions. GroupAppTest holds the shared
 * steps. openGroups must come first, because its setup lambda builds the IM world before the token
 * is stored and the app is launched. Every finder polls through until, so state written on
 * background threads has reached recomposition before it is checked. Results are read back through
 * the app's own IM client as well as from the screen.
 */
package com.syrilia.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.syrilia.chat.data.AuthResp
import com.syrilia.chat.stubs.backend.BackendStandIn
import com.tencent.imsdk.v2.ImCloud
import com.tencent.imsdk.v2.V2TIMManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** Group tests' start: the app signed in on 消息 → 群聊, with the IM world set up first. */
abstract class GroupAppTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter, not a stored value: each read returns whatever client ChatApplication holds at
     * that moment.
     */
    val im get() = ChatApplication.imClient

    /**
     * Waits generously: the app's calls go through the backend on OkHttp threads, where the test
     * dispatcher resumes effects; their state writes reach recomposition once notifications are sent.
     */
    fun until(c: () -> Boolean) = compose.waitUntil(30_000) { Snapshot.sendApplyNotifications(); c() }
    /**
     * Substring match, so has("bob") is already true while only "bob 加入了群聊" is on screen;
     * waitExact is for the cases where that is too loose.
     */
    fun has(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(t: String) = until { has(t) }
    fun waitExact(t: String) = until { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    fun tap(t: String) = compose.onNodeWithText(t).performClick()
    /**
     * The single text field outside any dialog, the chat input; onNode fails if more than one node
     * matches.
     */
    fun input() = compose.onNode(hasSetTextAction() and !hasAnyAncestor(isDialog()))
    /**
     * Text fields inside open dialogs, picked by position i counting from 0.
     */
    fun dialogInput(i: Int = 0) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]
    /**
     * Asks for one message with no starting point, which is the newest in the group; first()
     * throws if the history is empty.
     */
    fun lastGroupMsg(gid: String) = runBlocking { im.getGroupHistory(gid, 1, null) }.first()

    /** Registers [name], lets [setup] build the IM world around their IM id, starts the app and opens 消息 → 群聊. */
    fun openGroups(name: String, setup: (String) -> Unit = {}): AuthResp {
        val me = register(name)
        // Runs before the token is stored and the app launched, so the groups and messages it
        // creates already exist when the app first loads.
        setup(me.im_user_id)
        // With the token stored, launchApp starts straight in the signed-in tabs instead of on the
        // sign-in screen.
        runBlocking { tokenStore.setToken(me.token) }
        launchApp()
        // Exact match, so a longer label that contains 消息 cannot end the wait early.
        waitExact("消息")
        tap("消息")
        // 私聊 appearing shows the messages page is up; only then is 群聊 tapped.
        waitFor("私聊")
        tap("群聊")
        return me
    }

    /** [owner]'s group with the user (and [others]) in it; returns the group id. */
    fun groupOf(owner: AuthResp, me: String, name: String, type: String = "Work", vararg others: AuthResp) =
        ImCloud.createGroup(owner.im_user_id, type, name, listOf(me) + others.map { it.im_user_id })

    /** Acts in the IM store as [imId]; while the app runs, switch back with asUser(me) {}. */
    fun asUser(imId: String, ops: () -> Unit) {
        // Switches the SDK's logged-in user to imId with a signature from ImCloud; nothing
        // switches back, so everything after this also runs as imId.
        V2TIMManager.getInstance().login(imId, ImCloud.userSig(imId), null)
        ops()
    }

    /** Opens [group] and picks [item] from its ⋮ menu. */
    fun menu(group: String, item: String) {
        // Each wait comes before its tap, since tapping a node that is not yet composed fails at
        // once.
        waitFor(group)
        tap(group)
        waitFor("⋮")
        tap("⋮")
        tap(item)
    }
}

/** Group list, create group and the group chat screen (issue 9). */
@RunWith(RobolectricTestRunner::class)
class GroupsTest : GroupAppTest() {
    @Test
    fun groupListCreatesWorkGroupsAndPublicOnlyForVip() {
        // bob owns 老友群 with alice in it; alice, who is signed in, is not a VIP yet.
        val alice = openGroups("alice") { groupOf(register("bob"), it, "老友群") }
        waitFor("老友群")
        compose.onNodeWithContentDescription("创建群聊").performClick()
        // The （需要VIP） note shows both that the create dialog is open and that alice lacks VIP.
        waitFor("（需要VIP）")
        // The second selectable type in the dialog, the one marked as needing VIP, is disabled for
        // her.
        compose.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[1].assertIsNotEnabled()
        dialogInput().performTextInput("周末小队")
        tap("创建")
        // No type was picked, so this creates with the default. The wait ends when the dialog's
        // 群类型 label is gone and the new group is listed.
        until { !has("群类型") && has("周末小队") }

        // Makes alice a VIP on BackendStandIn; the dialog opened next must drop the VIP note and
        // enable the second type.
        BackendStandIn.setVip(alice.uid, 1, "monthly", null)
        compose.onNodeWithContentDescription("创建群聊").performClick()
        dialogInput().performTextInput("公开大厅")
        until { !has("（需要VIP）") }
        compose.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[1].performClick()
        tap("创建")
        until { !has("群类型") && has("公开大厅") }
        // Joined groups come as pairs with the id first and the name second; the map turns names
        // into ids for the type checks.
        val groups = runBlocking { im.getJoinedGroups() }.associate { it.second to it.first }
        assertEquals("Public", runBlocking { im.getGroupInfo(groups["公开大厅"]!!) }!!.groupType)
        assertEquals("Work", runBlocking { im.getGroupInfo(groups["周末小队"]!!) }!!.groupType)

        tap("公开大厅")
        waitFor("🤖")
    }

    @Test
    fun groupChatPagesHistoryShowsLiveMessagesTipsAndSends() {
        // lateinit because both values are assigned only inside the setup lambda.
        lateinit var bob: AuthResp
        lateinit var gid: String
        openGroups("alice") { me ->
            bob = register("bob")
            gid = groupOf(bob, me, "闲聊群")
            // 60 texts, 第0条 to 第59条, more than the first page of history holds.
            repeat(60) { ImCloud.sendGroupText(bob.im_user_id, gid, "第${it}条") }
        }
        waitFor("闲聊群")
        tap("闲聊群")
        waitFor("第59条")
        // 第5条 is an older message, so its absence shows only the newest page was loaded.
        assertTrue(!has("第5条"))
        // Scrolling toward the top of the loaded page should start loading older history.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(49)
        // Index 60 exists only once the list holds at least 61 items, so the retries succeed only
        // after older history has been added; the join tip waited for next lies at that older end.
        until { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(60) }.isSuccess }
        waitFor("alice 加入了群聊")

        // Sent server-side as bob while the chat is open, so it can reach the screen only through
        // the client's live listener.
        ImCloud.sendGroupText(bob.im_user_id, gid, "实时消息")
        waitFor("实时消息")
        input().performTextInput("大家好")
        compose.onNodeWithContentDescription("发送").performClick()
        waitFor("大家好")
        // The send must have reached the IM store, not just the screen.
        assertEquals("大家好", lastGroupMsg(gid).textElem.text)
    }

    @Test
    fun mentionsAndBotCommandsFillTheInput() {
        lateinit var bob: AuthResp
        lateinit var gid: String
        // alice creates this Public group herself, with bob as its member.
        openGroups("alice") { me -> bob = register("bob"); gid = ImCloud.createGroup(me, "Public", "公开群", listOf(bob.im_user_id)) }
        waitFor("公开群")
        tap("公开群")
        waitFor("bob 加入了群聊")
        // Typing @ opens the mention picker, which lists 所有人 and each member.
        input().performTextInput("@")
        waitFor("选择提醒的人")
        waitFor("所有人")
        // Exact match, because has("bob") is already true from the "bob 加入了群聊" tip.
        waitExact("bob")
        tap("bob")
        until { !has("选择提醒的人") }
        input().performTextInput("开会")
        compose.onNodeWithContentDescription("发送").performClick()
        // Picking bob leaves "@bob " in the input, so typing 开会 gives "@bob 开会". The safe call
        // copes with a newest message that has no text element, such as a tip.
        until { lastGroupMsg(gid).textElem?.text == "@bob 开会" }
        // The mention is also sent as data: the at-list holds exactly bob's IM id.
        assertEquals(listOf(bob.im_user_id), lastGroupMsg(gid).groupAtUserList)

        input().performTextInput("#")
        waitFor("机器人指令")
        // The command may lie below the fold of the dialog's scrollable list, so it is scrolled
        // into view before the tap.
        compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText("替换主持12-14"))
        tap("替换主持12-14")
        waitFor("示例：替换主持12-14")
        // Picking the command puts its prefix, with a trailing space, into the input and shows its
        // example.
        assertTrue(has("替换主持 "))
        tap("x")
        until { !has("示例：替换主持12-14") }
    }

    @Test
    fun imageFromGalleryGoesThroughTheEditorAndIsSent() {
        openGroups("alice") { groupOf(register("bob"), it, "图片群") }
        waitFor("图片群")
        tap("图片群")
        compose.onNodeWithContentDescription("更多功能").performClick()
        tap("相册")
        // The one resumed activity is the app's host. Robolectric records the activities it starts
        // for result instead of starting them.
        val main = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // A real 40×40 PNG for the pick to return, so the editor can decode it.
        val picked = File(ctx.cacheDir, "pic.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        // Answers the gallery pick with the file's URI; the app then asks to start the editor.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val edit = shadowOf(main).nextStartedActivityForResult.intent
        // The recorded editor intent is launched by hand so its real UI can be driven.
        val editor = ActivityScenario.launchActivityForResult<ImageEditorActivity>(edit)
        editor.onActivity { a ->
            val root = a.window.decorView
            // Tools are found by view tag; 文字 opens a dialog for the text to draw.
            listOf("画笔", "橡皮擦", "马赛克", "文字").forEach { root.findViewWithTag<View>(it).performClick() }
            val words = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(words).view as EditText).setText("周末快乐")
            words.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The editor's 发送 view is found by its text and pressed, which ends the editor with a
            // result.
            ArrayList<View>().also { root.findViewsWithText(it, "发送", View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
        }
        var result: Intent? = null
        // Polls until the editor is finishing, then takes the result intent it set.
        until { editor.onActivity { if (it.isFinishing) result = shadowOf(it).resultIntent }; result != null }
        // The mosaic tool's toast must have shown, and edited_path must name a non-empty file.
        assertTrue(ShadowToast.showedToast("马赛克工具（使用画笔涂抹）") && File(result!!.getStringExtra("edited_path")!!).length() > 0)
        // The editor's result is handed back to the host by hand.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, result)
        editor.close()
        until { compose.onAllNodesWithContentDescription("图片消息").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("图片发送成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun voiceIsRecordedSentAndPlayed() {
        // Granted up front so recording is not cut short by a permission request.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every media source reports a 60,000 ms duration and no preparation delay, so playback
        // can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        openGroups("alice") { groupOf(register("bob"), it, "语音群") }
        waitFor("语音群")
        tap("语音群")
        compose.onNodeWithContentDescription("切换到语音").performClick()
        // Presses and holds; the label changes while the press lasts.
        compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
        waitFor("松开发送，移出按钮取消")
        // Releasing on the same button, now labelled 松开 发送, sends the recording.
        compose.onNodeWithText("松开 发送").performTouchInput { up() }
        waitFor("1\"")
        compose.onNodeWithContentDescription("播放").performClick()
        // The play control turns into 播放中 once playback starts.
        until { compose.onAllNodesWithContentDescription("播放中").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun memberActionsAndMessageMenuReportWhatTheImSays() {
        lateinit var gid: String
        lateinit var carol: AuthResp
        openGroups("alice") { me ->
            val bob = register("bob")
            carol = register("carol")
            // type is given explicitly because carol goes into the vararg after it.
            gid = groupOf(bob, me, "工作群", "Work", carol)
            // Acting as the owner, bob changes alice's member role in 工作群.
            asUser(bob.im_user_id) { V2TIMManager.getGroupManager().setGroupMemberRole(gid, me, 300, null) }
            ImCloud.sendGroupText(carol.im_user_id, gid, "carol 的消息")
            // Sent as alice herself, so she can revoke it later.
            ImCloud.sendGroupText(me, gid, "我的旧消息")
            ImCloud.sendGroupText(bob.im_user_id, gid, "老板发言")
        }
        waitFor("工作群")
        tap("工作群")
        waitFor("老板发言")

        // B opens a user card that offers 加好友.
        tap("B")
        tap("加好友")
        until { ShadowToast.getTextOfLatestToast() == "已发送好友申请" }
        tap("关闭")

        // Scrolls the message list to the text first, since the long-press needs the node
        // composed, then opens the 消息操作 menu.
        fun msgMenu(t: String, action: String) {
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(t))
            compose.onNodeWithText(t).performTouchInput { longClick() }
            waitFor("消息操作")
            tap(action)
        }
        msgMenu("我的旧消息", "复制")
        // 复制 puts the plain message text on the system clipboard.
        assertEquals("我的旧消息", ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        msgMenu("我的旧消息", "引用")
        // 引用 puts the quoted text, wrapped in 「」, into the chat input.
        input().assert(hasText("「我的旧消息」"))
        msgMenu("我的旧消息", "撤回消息")
        waitFor("你 撤回了一条消息")
        // The IM store refuses to revoke bob's message; the app shows its error code and text and
        // keeps the message.
        msgMenu("老板发言", "撤回消息")
        waitFor("错误7：no permission to revoke")
        assertTrue(has("老板发言"))
        msgMenu("carol 的消息", "禁言该成员（10分钟）")
        until { ShadowToast.getTextOfLatestToast() == "已禁言" }
        // muteUntil is in seconds, so it is compared with the current time divided by 1000.
        assertTrue(runBlocking { im.getGroupMembersAll(gid) }.single { it.userId == carol.im_user_id }.muteUntil > System.currentTimeMillis() / 1000)
    }

    @Test
    fun searchJumpsToTheMessage() {
        openGroups("alice") { me ->
            val gid = groupOf(register("bob"), me, "搜索群")
            ImCloud.sendGroupText(me, gid, "目标消息在这里")
            // 30 later fillers push the target out of the first page of history.
            repeat(30) { ImCloud.sendGroupText(me, gid, "填充$it") }
        }
        waitFor("搜索群")
        tap("搜索群")
        waitFor("填充29")
        assertTrue(!has("目标消息在这里"))
        tap("🔍")
        dialogInput().performTextInput("目标")
        tap("搜索")
        waitFor("找到 1 条结果")
        compose.onNode(hasText("目标消息在这里") and hasAnyAncestor(isDialog())).performClick()
        // The search dialog closes and the list jumps to the target, which is only now on screen.
        until { !has("搜索消息") && has("目标消息在这里") }
    }

    @Test
    fun mutedMemberCannotType() {
        openGroups("alice") { me ->
            val bob = register("bob")
            val gid = groupOf(bob, me, "禁言群")
            // bob, as owner, mutes alice for 600 before the app starts.
            asUser(bob.im_user_id) { V2TIMManager.getGroupManager().muteGroupMember(gid, me, 600, null) }
        }
        waitFor("禁言群")
        tap("禁言群")
        waitFor("您已被禁言")
        // While muted, the input is replaced by a disabled 您已被禁言 control.
        compose.onNodeWithText("您已被禁言").assertIsNotEnabled()
    }
}
