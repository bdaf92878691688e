/*
 * Resumes a suspended profile fetch with the SDK's user list. A null result and every error both
 * resume with an empty list, so the caller cannot tell a failure from finding no users.
 */
package com.syrilia.chat.im

import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class BatchFetchCallback(
    private val cont: CancellableContinuation<List<V2TIMUserFullInfo>>
) : V2TIMValueCallback<List<V2TIMUserFullInfo>> {
    override fun onSuccess(data: List<V2TIMUserFullInfo>?) {
        cont.resume(data ?: emptyList())
    }
    override fun onError(code: Int, desc: String?) {
        cont.resume(emptyList())
    }
}
