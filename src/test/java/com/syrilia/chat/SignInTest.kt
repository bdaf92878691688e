package com.syrilia.chat

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun freshStartShowsSignIn() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("登录").assertIsDisplayed()
        compose.onNodeWithText("注册").assertIsDisplayed()
    }

    @Test
    fun storedTokenStartsInTheTabs() {
        launchSignedIn("alice")
        compose.onNodeWithText("我的").assertIsDisplayed()
    }
}
