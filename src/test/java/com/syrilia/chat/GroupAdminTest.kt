/*
 * Covers a group owner's tools in the group UI: the members page, adding members, the manage
 * dialog and the ⋮ menu pages. Each test sets up users and a group in the block it gives
 * openGroups, then opens a page through menu. It acts through Compose and checks results against
 * the IM client's group data, toasts, or the URL the WebView last loaded.
 */
package com.syrilia.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.*
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.syrilia.chat.data.AuthResp
import com.tencent.imsdk.v2.ImCloud
import com.tencent.imsdk.v2.V2TIMManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Members, adding members, group management and the ⋮ menu (issue 10). */
@RunWith(RobolectricTestRunner::class)
class GroupAdminTest : GroupAppTest() {
    /**
     * Null when the user is not in the group, which the quit test relies on.
     */
    fun member(gid: String, u: AuthResp) = runBlocking { im.getGroupMembersAll(gid) }.singleOrNull { it.userId == u.im_user_id }
    /**
     * Limited to nodes under a dialog, so it picks the confirm button when the same text also
     * labels a button behind it.
     */
    fun inDialog(t: String) = compose.onNode(hasText(t) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Fails unless exactly one activity is resumed.
     */
    fun resumed() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()

    @Test
    fun membersPageSetsAdminMutesAndRemovesAsTheRoleAllows() {
        lateinit var gid: String
        lateinit var bob: AuthResp
        lateinit var carol: AuthResp
        // alice creates Work with bob and carol as members.
        val alice = openGroups("alice") { me -> bob = register("bob"); carol = register("carol"); gid = ImCloud.createGroup(me, "Work", "管理群", listOf(bob.im_user_id, carol.im_user_id)) }
        menu("管理群", "群成员")
        // Three members, counting the owner.
        waitFor("群成员 (3)")
        assertTrue(has("你的角色: 群主") && has("群主"))
        // The card opened here has 加好友, which sends a request; 关闭 closes it.
        tap("B")
        tap("加好友")
        until { ShadowToast.getTextOfLatestToast() == "已发送好友申请" }
        tap("关闭")

        compose.onAllNodesWithText("设为管理员")[0].performClick()
        tap("确定")
        waitFor("取消管理员")
        // bob's new role is checked on the IM side.
        assertEquals(300, member(gid, bob)!!.role)
        compose.onAllNodesWithText("禁言")[1].performClick()
        // Replaces the dialog's duration text with 120.
        dialogInput().performTextReplacement("120")
        tap("确定")
        waitFor("解除禁言")
        // muteUntil is compared in epoch seconds, so a mute in force lies past the current second.
        assertTrue(member(gid, carol)!!.muteUntil > System.currentTimeMillis() / 1000)
        // Index 1 is carol's row; the dialog's 移除 confirms it.
        compose.onAllNodesWithText("移除")[1].performClick()
        inDialog("移除")
        waitFor("群成员 (2)")

        // bob leaves through the IM SDK, so the page still lists him; the session then acts as
        // alice again.
        asUser(bob.im_user_id) { V2TIMManager.getInstance().quitGroup(gid, null) }
        asUser(alice.im_user_id) {}
        tap("移除")
        inDialog("移除")
        // Removing a member who has already left is refused, and the error text is shown.
        waitFor("错误2：[10004] no permission or not a member")
    }

    @Test
    fun addMemberPageInvitesAndMarksMembers() {
        lateinit var gid: String
        lateinit var dave: AuthResp
        openGroups("alice") { me ->
            gid = groupOf(register("bob"), me, "加人群")
            register("carol")
            dave = register("dave")
            // dave's message puts him in alice's conversation list, which the 会话列表 tab offers.
            ImCloud.sendC2CText(dave.im_user_id, me, "hi alice")
        }
        menu("加人群", "群成员")
        tap("加人")
        waitFor("添加群成员")
        input().performTextInput("carol")
        tap("搜索")
        // Exact match, so longer texts containing 添加, such as the page title, do not count.
        waitExact("添加")
        tap("添加")
        inDialog("确定")
        until { ShadowToast.getTextOfLatestToast() == "添加成功：carol" }
        input().performTextInput("carol")
        tap("搜索")
        // Searching again marks carol as already in the group.
        waitFor("已在群中")

        tap("会话列表")
        waitExact("添加")
        tap("添加")
        // dave joins between opening and confirming the dialog, so the add fails and the IM error
        // is shown as a toast.
        runBlocking { im.inviteToGroup(gid, listOf(dave.im_user_id)) }
        inDialog("确定")
        until { ShadowToast.getTextOfLatestToast() == "[10007] already a group member" }
        waitFor("已在群中")
    }

    @Test
    fun manageDialogRenamesAnnouncesAndUploadsTheAvatar() {
        lateinit var gid: String
        openGroups("alice") { me -> gid = ImCloud.createGroup(me, "Work", "旧群名", listOf(register("bob").im_user_id)) }
        menu("旧群名", "管理")
        waitFor("群管理")
        assertTrue(has("刷新") && has("✕"))
        // Waits until the name field holds the current name before replacing it.
        until { compose.onAllNodes(hasText("旧群名") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        dialogInput(0).performTextReplacement("新群名")
        tap("更名")
        // Polls the IM group info until the rename arrives.
        until { runBlocking { im.getGroupInfo(gid) }!!.groupName == "新群名" }
        dialogInput(1).performTextInput("今晚八点开会")
        // The save button sits further down the dialog, so it is scrolled into view first.
        compose.onNodeWithText("保存（插入系统提示）").performScrollTo().performClick()
        until { runBlocking { im.getGroupInfo(gid) }!!.notification == "今晚八点开会" }

        compose.onNodeWithText("从相册选择图片").performScrollTo().performClick()
        val pic = File(ctx.cacheDir, "face.png").apply {
            outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val main = resumed()
        // The picker result goes to the resumed activity, and the test waits until the group's
        // faceUrl is set.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic)))
        until { !runBlocking { im.getGroupInfo(gid) }!!.faceUrl.isNullOrBlank() }
    }

    @Test
    fun menuOpensBotAndQueuePagesClearsAndQuits() {
        lateinit var gid: String
        val alice = openGroups("alice") { me ->
            gid = ImCloud.createGroup(me, "Public", "公开群", listOf(register("bob").im_user_id))
            ImCloud.sendGroupText(me, gid, "旧消息")
        }
        // Depth-first search of the view tree for the first WebView.
        fun View.web(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).web() } }
        // Empty until a page has loaded, so the checks fail and the wait retries.
        fun url() = shadowOf(resumed().window.decorView.web()!!).lastLoadedUrl ?: ""
        menu("公开群", "机器人管理")
        waitFor("机器人管理 · 公开群")
        // The bot page loads a URL carrying the group id and a token.
        until { url().contains("group_id=$gid") && url().contains("token=") }
        tap("返回")
        waitFor("旧消息")
        tap("⋮")
        tap("队列管理")
        waitFor("排麦管理")
        // The queue page loads a daily stats URL whose query ends with the group id.
        until { url().startsWith("https://admin.example/web/stats/daily?") && url().endsWith("group_id=$gid") }
        tap("返回")

        tap("⋮")
        tap("清空")
        tap("确定")
        // Clearing removes the text message from the screen and from the IM history.
        until { !has("旧消息") && runBlocking { im.getGroupHistory(gid, 5, null) }.none { it.textElem != null } }
        tap("⋮")
        tap("退出")
        tap("退出")
        until { !has("公开群") }
        // After quitting, alice is no longer among the members.
        assertTrue(member(gid, alice) == null)
    }
}
