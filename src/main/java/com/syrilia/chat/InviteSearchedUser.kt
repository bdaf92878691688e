/*
 * Invites one user to a group by IM ID and reports the result through the error callback or a
 * toast; the callbacks share state with the calling screen.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient

// ── 邀请搜索到的用户入群，成功后清空搜索结果和输入 ──────────────────────
internal suspend fun inviteSearchedUser(
    u: UserItem,
    im: IMClient,
    gid: String,
    ctx: Context,
    onWorking: (Boolean) -> Unit,
    onError: (String) -> Unit,
    searchResults: MutableState<List<UserItem>>,
    query: MutableState<String>,
) {
    // A null IM ID becomes empty, so it fails the blank check below.
    val imId = u.im_user_id ?: ""
    // This path returns early, so it must clear the working flag itself.
    if (imId.isBlank()) { onError("用户IM ID为空"); onWorking(false); return }
    val (ok, err) = im.inviteToGroup(gid, listOf(imId))
    // A null error message falls back to a generic failure text.
    if (!ok) { onError(err ?: "添加失败") }
    else {
        Toast.makeText(ctx, "添加成功：${u.username}", Toast.LENGTH_LONG).show()
        searchResults.value = emptyList(); query.value = ""
    }
    onWorking(false)
}
