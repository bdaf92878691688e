package com.syrilia.chat.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class SetSelfProfileCallback(
    private val cont: CancellableContinuation<Unit>
) : V2TIMCallback {
    override fun onSuccess() {
        cont.resume(Unit)
    }
    /**
     * An error resumes exactly like success, so setSelfProfile cannot detect failure.
     */
    override fun onError(code: Int, desc: String?) {
        cont.resume(Unit)
    }
}
