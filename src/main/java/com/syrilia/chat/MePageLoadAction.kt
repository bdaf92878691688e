/*
 * Wraps load in a suspend block, so each launch reruns it with the same loading, error, API and
 * profile states.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp
import kotlinx.coroutines.CoroutineScope

private fun MePageLoadAction(
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    api: ApiService,
    me: MutableState<MeResp?>
): suspend CoroutineScope.() -> Unit = { load(loading, err, api, me) }
