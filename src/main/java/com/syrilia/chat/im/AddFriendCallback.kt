/*
 * Turns the SDK's add-friend result into a suspended caller's result: true and null on success, or
 * false and the message getFriendlyErrorMessage builds from the SDK's error code and description.
 */
package com.syrilia.chat.im

import android.util.Log
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class AddFriendCallback(
    private val cont: CancellableContinuation<Pair<Boolean, String?>>
) : V2TIMValueCallback<Any?> {
    override fun onSuccess(data: Any?) {
        Log.d("IMClient", "添加好友成功")
        cont.resume(true to null)
    }

    override fun onError(code: Int, desc: String?) {
        Log.e("IMClient", "添加好友失败 - 错误码: $code, 原始描述: $desc")
        val friendlyMsg = getFriendlyErrorMessage(code, desc)
        Log.e("IMClient", "添加好友失败 - 友好提示: $friendlyMsg")
        cont.resume(false to friendlyMsg)
    }
}
