/*
 * Confirms a change to a member's admin status as a no-argument callback. The member and the
 * makeAdmin flag are fixed when the object is built. The dialog, progress, error, member list,
 * group info and role are shared MutableState objects that are handed on to setAdminAndReload in
 * the launched coroutine.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetAdminClick(
    private val scope: CoroutineScope,
    private val showSetAdminConfirm: MutableState<Pair<GroupMember, Boolean>?>,
    private val working: MutableState<Boolean>,
    private val im: IMClient,
    private val groupId: String,
    private val member: GroupMember,
    private val makeAdmin: Boolean,
    private val err: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val me: MeResp?,
    private val groupInfo: MutableState<V2TIMGroupInfo?>,
    private val members: MutableState<List<GroupMember>>,
    private val myRole: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The dialog closes and working turns on before launch. setAdminAndReload clears working when
        // it is done.
        showSetAdminConfirm.value = null
        working.value = true
        // Launched rather than called, so invoke returns before the change finishes.
        scope.launch {
            setAdminAndReload(im, groupId, member, makeAdmin, err, scope, loading, me, groupInfo, members, myRole, working)
        }
    }
}
