/*
 * Turns saving a remark into a no-argument callback. Each call launches a coroutine in the given
 * scope that builds a new SaveRemarkTask from the shared text, remark, dialog and error states and
 * runs it.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.RemarkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveRemarkAction(
    private val scope: CoroutineScope,
    private val remarkManager: RemarkManager?,
    private val peerId: String,
    private val remarkText: MutableState<String>,
    private val currentRemark: MutableState<String?>,
    private val showRemarkDialog: MutableState<Boolean>,
    private val err: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            SaveRemarkTask(remarkManager, peerId, remarkText, currentRemark, showRemarkDialog, err).execute()
        }
    }
}
