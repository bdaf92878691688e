/*
 * Copies each emitted token, null included, into the token state and sets booting to false on
 * every emission.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** 收集正式 Token 流：更新 token 状态并关闭启动加载 */
internal class TokenFlowCollector(
    private val token: MutableState<String?>,
    private val booting: MutableState<Boolean>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        token.value = value
        booting.value = false
    }
}
