/*
 * Shared JUnit setup for Robolectric tests. The class hook starts BackendStandIn and stores the
 * URL it returns in a system property. Before each test, the backend is reset and the saved token
 * and FileProvider's cached roots are cleared. Helpers register users through the API, build
 * per-token services and launch MainActivity; every launched scenario is kept so that @After
 * closes it.
 */
package com.syrilia.chat

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syrilia.chat.data.ApiClient
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.AuthResp
import com.syrilia.chat.data.TokenStore
import com.syrilia.chat.stubs.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass

/**
 * Base of the app's tests: the backend stand-in runs before the app is created and the app points
 * at it; each test starts from an empty backend, IM store and token.
 */
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAppAtBackend() {
            System.setProperty("syrilia.base_url", BackendStandIn.start())
        }
    }

    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A new TokenStore over the application context on each access.
     */
    val tokenStore get() = TokenStore(ctx)

    @Before
    fun emptyWorld() {
        BackendStandIn.reset()
        runBlocking { tokenStore.setToken(null) }
        // FileProvider caches its roots statically; they outlive each test's own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts the app through MainActivity, as the launcher does; the test's end closes it. */
    fun launchApp(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    @After
    fun closeLaunched() = launched.forEach { it.close() }

    /** A service for [token], as a user's own device would hold it. */
    fun apiFor(token: String): ApiService = ApiClient.createWithToken(token)

    fun register(username: String, password: String = "pw123456"): AuthResp = runBlocking {
        // Returns only the response's data, whose token later signs the user in.
        ApiClient.create(TokenStore(ctx)).register(mapOf("username" to username, "password" to password)).data
    }

    /**
     * Registers [username] and starts the app signed in as them, through MainActivity. The token is
     * read off the main thread, so this waits on [compose] until the tabs show.
     */
    fun launchSignedIn(username: String, compose: ComposeTestRule): AuthResp {
        val auth = register(username)
        // Stored before launch so MainActivity starts already signed in.
        runBlocking { tokenStore.setToken(auth.token) }
        launchApp()
        // The label 我的 appearing is taken as the tabs having shown; the wait fails after 10 s.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
        return auth
    }
}
