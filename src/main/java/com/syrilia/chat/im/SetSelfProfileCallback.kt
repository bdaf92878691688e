package com.syrilia.chat.im

import com.tencent.imsdk.v2.V2TIMCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class SetSelfProfileCallback(
    private val cont: CancellableContinuation<Unit>
) : V2TIMCallback {
    override fun onSuccess() {
        cont.resume(Unit)
    }
    /**
     * An error resumes with an exception carrying the code and description, so setSelfProfile
     * throws instead of returning as if the profile were saved.
     */
    override fun onError(code: Int, desc: String?) {
        cont.resumeWithException(RuntimeException("[$code] ${desc ?: "set profile failed"}"))
    }
}
