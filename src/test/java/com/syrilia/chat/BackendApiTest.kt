/*
 * Calls the HTTP API directly, with no UI. It checks register, login and me, and checks that
 * liking a post updates its counts and sends the owner an IM message from notification_bot.
 */
package com.syrilia.chat

import com.syrilia.chat.data.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendApiTest : AppTest() {
    /**
     * Built on each access, so it carries whatever token the store holds at that moment.
     */
    private val api get() = ApiClient.create(tokenStore)

    @Test
    fun registerThenLoginChecksThePasswordAndServesMe() = runBlocking {
        assertEquals(0, api.register(mapOf("username" to "erin", "password" to "secret1")).code)
        val wrong = api.login(mapOf("username" to "erin", "password" to "secret2"))
        assertNotEquals(0, wrong.code)
        // The cast to Any? lets assertNull check a field that other calls read as non-null.
        assertNull(wrong.data as Any?)
        tokenStore.setToken(api.login(mapOf("username" to "erin", "password" to "secret1")).data.token)
        assertEquals("erin", api.me().data.username)
    }

    @Test
    fun likeCountsShowsItsStatusAndNotifiesTheOwner() = runBlocking {
        val owner = register("olga")
        // The owner's post is created through apiFor, so it does not touch the shared token store.
        val postId = apiFor(owner.token).createPost(mapOf("content" to "sunset")).data["post_id"]!!
        // From here the store holds finn's token, so every api call acts as finn.
        tokenStore.setToken(register("finn").token)
        assertEquals(true, api.likePost(postId).data["liked"])
        assertEquals(1, api.squarePosts(1, 20).data.items.single().like_count)
        assertEquals(true, api.checkLikeStatus(postId).data["liked"])
        val im = ChatApplication.imClient
        val sig = apiFor(owner.token).imUserSig().data
        assertTrue(im.login(sig.userID, sig.userSig).first)
        // The owner logs in to IM to read the history. The note must name the liker and embed the
        // post id in a <!--POST:id--> marker.
        val note = im.getC2CHistory("notification_bot", 20, null).single().textElem.text
        assertTrue(note.contains("finn") && note.contains("<!--POST:$postId-->"))
    }
}
