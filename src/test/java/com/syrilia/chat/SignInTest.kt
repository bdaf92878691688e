/*
 * Covers the way into the app: the sign-in screen on a fresh start, registration through profile
 * completion, the birthday wheels, a refused password, and starting from a stored token. signIn
 * launches the app, waits for the form and submits through the given button. It is each such
 * test's first UI step, and the test then waits for the screen that should follow.
 */
package com.syrilia.chat

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.tencent.imsdk.v2.ImCloud
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Exact-text presence check, cheap enough to poll inside waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun signIn(name: String, password: String, button: String) {
        launchApp()
        compose.waitUntil(10_000) { shows("用户名") }
        compose.onNodeWithText("用户名").performTextInput(name)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText(button).performClick()
    }

    @Test
    fun freshStartShowsSignIn() {
        launchApp()
        compose.waitUntil(10_000) { shows("登录") }
        compose.onNodeWithText("登录").assertIsDisplayed()
        compose.onNodeWithText("注册").assertIsDisplayed()
    }

    @Test
    fun registeringGoesThroughProfileCompletionIntoTheTabs() {
        // Registering leads to profile completion before the tabs.
        signIn("bob", "pw123456", "注册")
        compose.waitUntil(5000) { shows("请输入昵称") }
        compose.onNodeWithText("请输入昵称").performTextInput("Bobby")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.waitUntil(5000) { shows("我的") }
        // A token is stored after registering, and the backend has the nickname as the username.
        val token = runBlocking { tokenStore.peekToken() }!!
        assertEquals("Bobby", runBlocking { apiFor(token).me() }.data.username)
    }

    @Test
    fun birthdayWheelReachesJanuaryFirst() {
        signIn("dan", "pw123456", "注册")
        // 11月 is what the birthday field shows before anything is picked; tapping it opens the
        // wheels.
        compose.waitUntil(5000) { shows("11月") }
        compose.onNodeWithText("11月").performScrollTo().performClick()
        val wheels = compose.onAllNodes(hasScrollToIndexAction())
        wheels[2].performScrollToIndex(0) // the day chosen first stays when the month changes
        wheels[1].performScrollToIndex(0)
        // The year wheel is left alone, so only the month and day move to 01.
        compose.onNodeWithText("2002-01-01").assertExists()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("01月").assertIsDisplayed()
        compose.onNodeWithText("01日").assertIsDisplayed()
    }

    @Test
    fun wrongPasswordShowsTheServerMessageAndStaysOut() {
        register("carol")
        signIn("carol", "wrong", "登录")
        compose.waitUntil(5000) { shows("用户名或密码错误") }
        assertFalse(shows("我的"))
        // A refused login stores no token.
        assertNull(runBlocking { tokenStore.peekToken() })
    }

    @Test
    fun storedTokenStartsInTheTabs() {
        // launchSignedIn stores alice's token before launch, so the app opens straight into the
        // tabs.
        val auth = launchSignedIn("alice", compose)
        compose.onNodeWithText("我的").assertIsDisplayed()
        // a text to alice's IM id reaches her unread count only through a live login as her
        ImCloud.sendC2CText("app_0", auth.im_user_id, "hi")
        compose.waitUntil(5000) { ChatApplication.imClient.unreadCount.value == 1L }
    }
}
