/*
 * Exercises the Me tab of the signed-in app: the profile and its editing, the avatar, the
 * password, notification settings, VIP, redeeming and logout. Most tests start with openMe. They
 * then reach entries through row, which scrolls before clicking because the page is longer than
 * the screen. Outcomes are checked on screen and also against the backend through apiFor with the
 * user's token, or against BackendStandIn and system services.
 */
package com.syrilia.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.syrilia.chat.im.ImNotificationManager
import com.syrilia.chat.stubs.backend.BackendStandIn
import com.yalantis.ucrop.UCrop
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MePageTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Exact-text wait of up to 10 seconds.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** A row of the scrolling Me page. */
    private fun row(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Signs [name] in and opens the Me tab as the root hosts it. */
    private fun openMe(name: String = "alice") = launchSignedIn(name, compose).also {
        // launchSignedIn has already started the app signed in; waiting for the name confirms the
        // Me page loaded that user.
        compose.onNodeWithText("我的").performClick()
        waitFor(name)
    }

    @Test
    fun profilePageShowsSectionsOrNotSignedIn() {
        openMe()
        // performScrollTo fails on a missing node, so each section title must exist somewhere on
        // the page.
        for (t in listOf("常用功能", "VIP与服务", "设置与帮助", "VIP中心", "账号设置", "兑换中心")) compose.onNodeWithText(t).performScrollTo()
        compose.onNodeWithText("首页").performClick()
        // Resetting BackendStandIn while on 首页 means the next Me load finds no signed-in user.
        BackendStandIn.reset()
        compose.onNodeWithText("我的").performClick()
        waitFor("未登录")
    }

    @Test
    fun editProfileIsSaved() {
        // The picker's chosen date is midnight UTC. In a zone behind UTC, reading it as a local
        // time gives the previous day, which the check on the saved birthday ending in 10 would
        // catch. finally restores the old zone for other tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")) // behind UTC
        try {
            val auth = openMe()
            compose.onNodeWithText("alice").performClick()
            compose.onNodeWithText("用户名").performTextReplacement("alice2")
            compose.onNodeWithText("个性签名").performTextInput("你好")
            row("女")
            row("选择生日")
            // The clickable day cell whose text contains "10,".
            compose.onNode(hasText("10,", substring = true) and hasClickAction()).performClick()
            tap("确定")
            row("保存")
            waitFor("常用功能")
            waitFor("alice2")
            val me = runBlocking { apiFor(auth.token).me().data }
            // 女 is stored as female, and the birthday's last two characters are the day picked.
            assertEquals(listOf("alice2", "你好", "female", "10"), listOf(me.username, me.bio, me.gender, me.birthday?.takeLast(2)))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun changedAvatarIsCroppedUploadedAndReloaded() {
        val auth = openMe()
        compose.onNodeWithContentDescription("设置").performClick()
        row("更换头像")
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val picked = File(ctx.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Robolectric records the gallery pick; answering it with the file makes the page ask for
        // a crop.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        // The crop request names where the cropped file goes; copying the picked image there plays
        // the cropper's part.
        val out = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        picked.copyTo(File(out.path!!))
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out))
        // Polls the backend until the upload has set an avatar URL.
        compose.waitUntil(10_000) { runBlocking { apiFor(auth.token).me().data.avatar_url } != null }
        // The page's progress bar goes once its reload after the upload is done.
        compose.waitUntil(10_000) { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
        // No upload failure message may have appeared.
        assertEquals(0, compose.onAllNodesWithText("头像上传失败", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun wrongOldPasswordShowsServerMsgAndRightOneChangesIt() {
        openMe()
        compose.onNodeWithContentDescription("设置").performClick()
        row("修改密码")
        compose.onNodeWithText("原密码").performTextInput("wrong")
        compose.onNodeWithText("新密码").performTextInput("newpw1")
        tap("确定")
        // The server's message for a wrong old password is shown as is.
        waitFor("原密码错误")
        compose.onNodeWithText("原密码").performTextReplacement("pw123456")
        tap("确定")
        // The dialog has closed once its 新密码 field is gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("新密码").fetchSemanticsNodes().isEmpty() }
        // Logging in with the new password must return code 0.
        assertEquals(0, runBlocking { apiFor("").login(mapOf("username" to "alice", "password" to "newpw1")).code })
    }

    @Test
    fun notificationSwitchPersistsAndIsObeyed() {
        // With the permission granted, only the app's own setting can block a notification.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openMe()
        row("消息通知")
        tap("接收消息通知")
        compose.onNodeWithContentDescription("返回").performClick()
        row("消息通知")
        // Leaving and reopening the page shows the switch kept its off state.
        compose.onNodeWithText("接收消息通知").assertIsOff()
        assertFalse(NotificationSettingsManager.getInstance(ctx).getNotificationEnabled())
        val nm = ctx.getSystemService(NotificationManager::class.java)
        ImNotificationManager(ctx).showNotification("bob", "hi", 1, "app_2", null)
        // While disabled, showNotification posts nothing.
        assertEquals(0, shadowOf(nm).allNotifications.size)
        tap("接收消息通知")
        ImNotificationManager(ctx).showNotification("bob", "hi", 1, "app_2", null)
        // Switched back on, the same call posts exactly one notification.
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun vipCentreShowsExpiredVipWithPositiveDays() {
        BackendStandIn.setVip(launchSignedIn("alice", compose).uid, 2, "yearly", "2020-01-01 00:00:00")
        compose.onNodeWithText("我的").performClick()
        waitFor("alice")
        row("VIP中心")
        // getVipRemainingDays is negative for a past date, so negating it gives the positive day
        // count the page must show after 已过期.
        waitFor("已过期${-getVipRemainingDays("2020-01-01 00:00:00")!!} 天")
        for (t in listOf("普通会员", "VIP特权", "月度VIP", "年度VIP", "永久VIP")) compose.onNodeWithText(t).performScrollTo()
    }

    @Test
    fun redeemUnknownThenValidCode() {
        // The code's 1, 30 and 100 match the VIP1, 30天 and 100积分 of the success text checked
        // below.
        BackendStandIn.addRedeemCode("GIFT100", 1, "monthly", 30, 100)
        openMe()
        row("兑换中心")
        compose.onNodeWithText("请输入兑换码").performTextInput("NOPE")
        tap("兑换")
        // An unknown code shows the server's message.
        waitFor("兑换码不存在")
        compose.onNodeWithText("请输入兑换码").performTextReplacement("GIFT100")
        tap("兑换")
        waitFor("兑换成功：VIP1 30天，100积分")
        waitFor("VIP1")
        row("VIP中心")
        compose.onNodeWithText("当前积分").performScrollTo()
        // The 100 points also show in the VIP centre.
        compose.onNodeWithText("100").performScrollTo()
    }

    @Test
    fun supportAgreementBackAndLogout() {
        openMe()
        row("联系客服")
        waitFor("客户支持")
        tap("关闭")
        row("关于我们")
        waitFor("用户协议")
        tap("关闭")
        row("VIP中心")
        // Back from the VIP centre to the Me page before opening settings.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("设置").performClick()
        row("退出登录")
        // After logout the sign-in screen, with its 注册 button, is shown.
        waitFor("注册")
    }
}
