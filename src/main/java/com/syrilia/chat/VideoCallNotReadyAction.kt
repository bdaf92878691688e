/*
 * Shows a short fixed toast notice when invoked as a () -> Unit callback or through onClick.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast

internal class VideoCallNotReadyAction(private val ctx: Context) : () -> Unit {
    override fun invoke() = onClick()

    fun onClick() {
        Toast.makeText(ctx, "视频通话功能开发中...", Toast.LENGTH_SHORT).show()
    }
}
