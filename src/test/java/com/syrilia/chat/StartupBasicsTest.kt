/*
 * Checks two pieces of startup state under Robolectric. TokenStore must keep a token that a fresh
 * instance on the same context can read back. ChatNavState must keep navigation extras from
 * intents and hand each one out once.
 */
package com.syrilia.chat

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.syrilia.chat.data.TokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupBasicsTest {
    @Test
    fun tokenStoreKeepsTokenAcrossInstancesAndClearsOnNull() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Each step builds a new TokenStore, so the read shows the token outlives the instance
        // that wrote it; setting null then removes it.
        TokenStore(ctx).setToken("t-1")
        assertEquals("t-1", TokenStore(ctx).peekToken())
        TokenStore(ctx).setToken(null)
        assertNull(TokenStore(ctx).peekToken())
    }

    @Test
    fun acceptIntentKeepsOnlyValidExtrasAndEachConsumeReadsOnce() {
        ChatNavState.acceptIntent(Intent().putExtra("open_tab", "chat").putExtra("chat_subtab", 2)
            .putExtra("open_peer_id", "app_7").putExtra("open_group_id", " "))
        // This intent's subtab 5 and empty open_tab do not replace the first intent's values, as
        // the assertions below show.
        ChatNavState.acceptIntent(Intent().putExtra("chat_subtab", 5).putExtra("open_tab", ""))
        assertEquals("chat", ChatNavState.consumeOpenTab())
        assertEquals(2, ChatNavState.consumeChatSubTab())
        assertEquals("app_7", ChatNavState.consumePeer())
        // The blank open_group_id from the first intent was never kept.
        assertNull(ChatNavState.consumeGroup())
        // A second consume gives null: each value is read only once.
        assertNull(ChatNavState.consumeOpenTab())
        assertNull(ChatNavState.consumePeer())
    }
}
