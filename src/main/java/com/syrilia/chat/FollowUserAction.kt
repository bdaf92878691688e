/*
 * Turns the follow action into a no-argument callback. Each call launches a coroutine in the given
 * scope. That coroutine builds a new FollowUserTask with the shared loading and followed states
 * and runs it, so the caller never suspends.
 */
package com.syrilia.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.UserItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FollowUserAction(
    private val scope: CoroutineScope,
    private val api: ApiService,
    private val user: UserItem,
    private val ctx: Context,
    private val isFollowLoading: MutableState<Boolean>,
    private val hasFollowed: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            FollowUserTask(api, user, ctx, isFollowLoading, hasFollowed).execute()
        }
    }
}
