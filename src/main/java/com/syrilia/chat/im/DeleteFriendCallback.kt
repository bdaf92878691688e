/*
 * Resumes a suspended delete-friend call with true and null on success. On error it resumes with
 * false and the message getDeleteFriendErrorMessage builds. The user ID is kept only for the log
 * lines.
 */
package com.syrilia.chat.im

import android.util.Log
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class DeleteFriendCallback(
    private val imUserId: String,
    private val cont: CancellableContinuation<Pair<Boolean, String?>>
) : V2TIMValueCallback<Any?> {
    override fun onSuccess(data: Any?) {
        Log.d("IMClient", "删除好友成功：$imUserId")
        cont.resume(true to null)
    }

    override fun onError(code: Int, desc: String?) {
        Log.e("IMClient", "删除好友失败 - 错误码: $code, 原始描述: $desc, 用户ID: $imUserId")
        val friendlyMsg = getDeleteFriendErrorMessage(code, desc)
        Log.e("IMClient", "删除好友失败 - 友好提示: $friendlyMsg")
        cont.resume(false to friendlyMsg)
    }
}
