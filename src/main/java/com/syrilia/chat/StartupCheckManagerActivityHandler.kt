/*
 * Returns a callback that stores the received activity, then sets showActivityDialog to true, so
 * the dialog appears with that activity.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.RechargeActivity

private fun startupCheckManagerActivityHandler(
    activityInfo: MutableState<RechargeActivity?>,
    showActivityDialog: MutableState<Boolean>
): (RechargeActivity) -> Unit = { activity: RechargeActivity ->
    activityInfo.value = activity
    showActivityDialog.value = true
}
