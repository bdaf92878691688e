/*
 * Confirms a member kick as a no-argument callback. It holds every piece of screen state the kick
 * needs, closes the dialog, marks work in progress, and then runs kickMemberAndReload in the given
 * scope. The states are shared MutableState objects, so the launched coroutine works on the same
 * state the screen reads.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KickMemberClick(
    private val scope: CoroutineScope,
    private val showKickConfirm: MutableState<GroupMember?>,
    private val working: MutableState<Boolean>,
    private val im: IMClient,
    private val groupId: String,
    private val member: GroupMember,
    private val err: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val me: MeResp?,
    private val groupInfo: MutableState<V2TIMGroupInfo?>,
    private val members: MutableState<List<GroupMember>>,
    private val myRole: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The dialog closes and working turns on before launch. kickMemberAndReload clears working
        // after the call and any reload.
        showKickConfirm.value = null
        working.value = true
        // The launch is not awaited, so invoke returns at once.
        scope.launch {
            kickMemberAndReload(im, groupId, member, err, scope, loading, me, groupInfo, members, myRole, working)
        }
    }
}
