/*
 * Asks the API not to show the current activity again today; failures, including a null
 * activityInfo, are caught and only printed.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.RechargeActivity

private suspend fun setNoShowTodayRequest(
    api: ApiService,
    activityInfo: MutableState<RechargeActivity?>
) {
    try {
        api.setNoShowToday(mapOf("activity_id" to activityInfo.value!!.activity_id))
    } catch (e: Exception) { e.printStackTrace() }
}
