/*
 * Confirms a mute or unmute as a no-argument callback. It closes the mute dialog, sets working,
 * and launches muteMemberAndReload with the captured screen state and the member.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.MeResp
import com.syrilia.chat.im.GroupMember
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MuteMemberClick(
    private val scope: CoroutineScope,
    private val showMuteConfirm: MutableState<GroupMember?>,
    private val working: MutableState<Boolean>,
    private val isMuted: Boolean,
    private val im: IMClient,
    private val groupId: String,
    private val member: GroupMember,
    private val muteSeconds: MutableState<String>,
    private val err: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val me: MeResp?,
    private val groupInfo: MutableState<V2TIMGroupInfo?>,
    private val members: MutableState<List<GroupMember>>,
    private val myRole: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so the dialog is gone before the coroutine starts.
        showMuteConfirm.value = null
        working.value = true
        scope.launch {
            // muteSeconds is passed as the state object rather than its current text, together
            // with the fixed isMuted flag.
            muteMemberAndReload(isMuted, im, groupId, member, muteSeconds, err, scope, loading, me, groupInfo, members, myRole, working)
        }
    }
}
