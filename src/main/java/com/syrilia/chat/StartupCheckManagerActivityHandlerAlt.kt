/*
 * Gives a callback that saves the activity in activityInfo before raising showActivityDialog, so
 * whatever reads the flag finds the activity set.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.RechargeActivity

private fun startupCheckManagerActivityHandlerAlt(
    activityInfo: MutableState<RechargeActivity?>,
    showActivityDialog: MutableState<Boolean>
): (RechargeActivity) -> Unit = { activity: RechargeActivity ->
    activityInfo.value = activity
    showActivityDialog.value = true
}
