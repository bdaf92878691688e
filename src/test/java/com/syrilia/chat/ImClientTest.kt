/*
 * Checks the app's IM client against the IM store directly, without UI. One user sends, then the
 * test logs in as the other and reads back history, conversation counts and the live incoming
 * stream.
 */
package com.syrilia.chat

import com.syrilia.chat.data.AuthResp
import com.tencent.imsdk.v2.ImCloud
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImClientTest : AppTest() {
    private val im get() = ChatApplication.imClient

    /**
     * Logs out first so the client is never signed in as two users. The signature comes from the
     * backend under the user's token, and the first element of the pair reports login success.
     */
    private suspend fun loginAs(u: AuthResp) {
        im.logout()
        val sig = apiFor(u.token).imUserSig().data
        assertTrue(im.login(sig.userID, sig.userSig).first)
    }

    @Test
    fun c2cTextReachesThePeerConversationHistoryAndListener() = runBlocking {
        val a = register("amy")
        val b = register("ben")
        loginAs(a)
        im.sendC2CText(b.im_user_id, "hello ben")
        loginAs(b)
        val conv = im.getConversationList(0, 20).third.single()
        assertEquals(1, conv.unreadCount)
        assertEquals("hello ben", im.getC2CHistory(a.im_user_id, 20, null).single().textElem.text)
        // UNDISPATCHED makes first() start collecting at once, before the send below, so the
        // message cannot go out unheard.
        val heard = async(start = CoroutineStart.UNDISPATCHED) { im.incoming.first() }
        ImCloud.sendC2CText(a.im_user_id, b.im_user_id, "still there?")
        assertEquals("still there?", heard.await().textElem.text)
        // 2: the earlier unread text plus this one.
        assertEquals(2L, im.unreadCount.value)
    }

    @Test
    fun invitedMemberSeesGroupTextWithItsTip() = runBlocking {
        val a = register("amy")
        val b = register("ben")
        loginAs(a)
        val gid = im.createGroup("team", emptyList()).second!!
        assertTrue(im.inviteToGroup(gid, listOf(b.im_user_id)).first)
        im.sendGroupText(gid, "welcome")
        loginAs(b)
        val history = im.getGroupHistory(gid, 20, null)
        assertTrue(history.any { it.textElem?.text == "welcome" && it.sender == a.im_user_id })
        // The invite leaves a tip whose member list names ben.
        assertTrue(history.any { it.groupTipsElem?.memberList?.any { m -> m.userID == b.im_user_id } == true })
    }
}
