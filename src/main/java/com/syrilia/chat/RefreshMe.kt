package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.MeResp

// 刷新用户信息
private suspend fun refreshMe(
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    api: ApiService,
    me: MutableState<MeResp?>
) {
    // Pure delegation: the same four states go to load unchanged.
    load(loading, err, api, me)
}
