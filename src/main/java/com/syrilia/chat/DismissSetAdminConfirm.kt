/*
 * A no-argument callback that clears the pending member-and-flag pair, closing the set-admin
 * dialog.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.im.GroupMember

internal class DismissSetAdminConfirm(private val showSetAdminConfirm: MutableState<Pair<GroupMember, Boolean>?>) : () -> Unit {
    override fun invoke() { showSetAdminConfirm.value = null }
}
