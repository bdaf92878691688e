/*
 * A no-argument callback that closes the kick dialog by nulling its state.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.im.GroupMember

internal class DismissKickConfirm(private val showKickConfirm: MutableState<GroupMember?>) : () -> Unit {
    override fun invoke() { showKickConfirm.value = null }
}
