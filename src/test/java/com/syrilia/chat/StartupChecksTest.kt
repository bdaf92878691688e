/*
 * Drives the popups the app shows after sign-in, against BackendStandIn. These are the update
 * dialog from check_update, the recharge and VIP-gift activity popups, the no-show-today toggle,
 * and a start with nothing configured. Each test first configures the backend, then signs in
 * through AppTest's launchSignedIn and waits for the popup's text. It then acts on the popup and
 * checks both the screen and what the backend kept: updateActions, activityActions, or the VIP
 * state read back through apiFor. waitMain is used wherever the result arrives through posted
 * main-thread work.
 */
package com.syrilia.chat

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.syrilia.chat.stubs.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartupChecksTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Waits for [done], running what the app posted to the main thread (popups and toasts come that
     * way) and handing its state writes to Compose.
     */
    private fun waitMain(done: () -> Boolean) = compose.waitUntil(10_000) {
        // Robolectric's main looper runs posted tasks only when idled, so without this call the
        // dialogs and toasts would never appear while the test polls.
        shadowOf(Looper.getMainLooper()).idle()
        // Publishes snapshot writes made by the tasks just run, so the next node query sees the
        // recomposed tree.
        Snapshot.sendApplyNotifications()
        done()
    }

    private fun waitFor(text: String) = waitMain { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) = waitMain { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun offerUpdate(force: Boolean = false) {
        // check_update reports an update only when 99 is above the version_code the app sends.
        // force turns update_type into "force".
        BackendStandIn.setLatestVersion(99, "2.0.0", "新版本", listOf("修复了一些问题"), "https://dl.example/app.apk", force)
        // The version is configured before launch, so the check made after sign-in already sees
        // it.
        launchSignedIn("alice", compose)
        waitFor("发现新版本")
        compose.onNodeWithText("2.0.0").assertExists()
        compose.onNodeWithText("修复了一些问题").assertExists()
    }

    @Test
    fun updateNowOpensDownloadAndIsRecorded() {
        offerUpdate()
        compose.onNodeWithText("立即更新").performClick()
        waitGone("发现新版本")
        // nextStartedActivity pops the intent the app started: here, the download link opened with
        // ACTION_VIEW.
        val opened = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://dl.example/app.apk", opened.action to opened.dataString)
        // The record call may land after the dialog has gone, so it is polled. single() also fails
        // if the action was recorded twice.
        compose.waitUntil(10_000) { BackendStandIn.updateActions().isNotEmpty() }
        assertEquals("update", BackendStandIn.updateActions().single()["action"])
    }

    @Test
    fun forcedUpdateStaysAfterUpdateNow() {
        offerUpdate(force = true)
        // A forced update offers no "下次再说" button.
        assertTrue(compose.onAllNodesWithText("下次再说").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("立即更新").performClick()
        // After the download intent starts, the dialog must still be shown, because a forced
        // update stays open.
        waitMain { shadowOf(ctx as Application).nextStartedActivity != null }
        compose.onNodeWithText("发现新版本").assertExists()
    }

    @Test
    fun updateLaterIsRecordedAndCloses() {
        offerUpdate()
        compose.onNodeWithText("下次再说").performClick()
        waitGone("发现新版本")
        compose.waitUntil(10_000) { BackendStandIn.updateActions().isNotEmpty() }
        assertEquals("later", BackendStandIn.updateActions().single()["action"])
    }

    @Test
    fun rechargePopupButtonRecordsTheAction() {
        // A recharge popup with 0 VIP days. The returned id is what record_action must carry back.
        val id = BackendStandIn.addActivity("recharge", "充值大礼", "", listOf("充100送20"), "去充值", "", "", 0)
        launchSignedIn("alice", compose)
        waitFor("充值大礼")
        // The test presses "立即前往", not the button_text "去充值" it configured, so the app shows its
        // own label here.
        compose.onNodeWithText("立即前往").performClick()
        waitGone("充值大礼")
        // The recharge button shows this toast; the test checks it by its text.
        assertEquals("跳转到充值页面", ShadowToast.getTextOfLatestToast())
        compose.waitUntil(10_000) { BackendStandIn.activityActions().isNotEmpty() }
        // record stores JSON primitives as strings, so the id is compared as text.
        assertEquals(id.toString(), BackendStandIn.activityActions().single()["activity_id"])
    }

    @Test
    fun vipGiftIsClaimedOnTheServer() {
        // The test later waits for "7天VIP会员", text that carries the 7 VIP days given here.
        BackendStandIn.addActivity("vip_gift", "VIP礼包", "新人专享", listOf("免费体验VIP"), "立即领取", "", "", 7)
        val auth = launchSignedIn("alice", compose)
        waitFor("7天VIP会员")
        // The gift dialog is taller than the test screen: its button is pressed through its click action.
        compose.onNodeWithText("立即领取").performSemanticsAction(SemanticsActions.OnClick)
        // The toast matches the msg that claim_vip_gift returns: this prefix followed by the new
        // expiry time.
        waitMain { ShadowToast.getTextOfLatestToast()?.startsWith("VIP会员已激活，有效期至") == true }
        // vip_status is 1 only while the level is above 0 and the expiry is in the future. The
        // claim set level 1 for 7 days from now.
        assertEquals(1, runBlocking { apiFor(auth.token).me().data.vip_status })
    }

    @Test
    fun refusedVipGiftShowsTheServerMsg() {
        val id = BackendStandIn.addActivity("vip_gift", "VIP礼包", "新人专享", listOf("免费体验VIP"), "立即领取", "", "", 7)
        val auth = launchSignedIn("alice", compose)
        waitFor("7天VIP会员")
        // Claiming through the API first makes the button press a second claim for this user and
        // activity. claim_vip_gift refuses that with code 400 and msg "已领取过该礼包".
        runBlocking { apiFor(auth.token).claimVipGift(mapOf("activity_id" to id)) }
        compose.onNodeWithText("立即领取").performSemanticsAction(SemanticsActions.OnClick)
        waitMain { ShadowToast.getTextOfLatestToast() == "已领取过该礼包" }
    }

    @Test
    fun noShowTodayKeepsThePopupAway() {
        BackendStandIn.addActivity("recharge", "充值大礼", "", listOf("充100送20"), "去充值", "", "", 0)
        val auth = launchSignedIn("alice", compose)
        waitFor("今日不再弹出该活动")
        // The only toggleable node is the "今日不再弹出该活动" control, ticked before "关闭" is pressed.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("关闭").performClick()
        waitGone("充值大礼")
        // check_popup skips an activity whose uid, id and today's date are in noShow. has_activity
        // turning false therefore proves no_show_today arrived; it is polled because it may land
        // after the popup closes.
        compose.waitUntil(10_000) { runBlocking { !apiFor(auth.token).checkActivityPopup().data.has_activity } }
        // Closing the popup, even with no-show ticked, records no activity action.
        assertTrue(BackendStandIn.activityActions().isEmpty())
    }

    @Test
    fun nothingShowsByDefault() {
        launchSignedIn("alice", compose)
        // Opening "我的" and waiting for the username gives any popup time to appear before the
        // dialog check.
        compose.onNodeWithText("我的").performClick()
        waitFor("alice")
        // With no latest version and no activities, the backend offers nothing, so no dialog node
        // may exist.
        assertFalse(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty())
    }
}
