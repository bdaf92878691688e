/*
 * Bundles everything one invite needs into a no-argument callable. When called, it closes the
 * confirmation dialog and raises the working flag. It then hands off to the suspend invite in the
 * given scope, which lowers the flag when done.
 */
package com.syrilia.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 确认邀请：关闭确认弹窗，标记处理中，并在协程中发起邀请
class InviteConfirmAction(
    private val onWorkingChange: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val showConfirmState: MutableState<UserItem?>,
    private val user: UserItem,
    private val onError: (String) -> Unit,
    private val im: IMClient,
    private val groupId: String,
    private val context: Context,
    private val searchResultsState: MutableState<List<UserItem>>,
    private val queryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        showConfirmState.value = null
        // The flag is raised before launch so it covers the whole coroutine; inviteSearchedUser
        // resets it on every exit path.
        onWorkingChange(true)
        scope.launch { inviteSearchedUser(user, im, groupId, context, onWorkingChange, onError, searchResultsState, queryState) }
    }
}
