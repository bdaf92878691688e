/*
 * Suspends collecting the token store's flow, handing each value to a TokenFlowCollector that
 * updates the token and booting states.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.syrilia.chat.data.TokenStore

/** 协程：监听 tokenFlow → 收集 TokenFlowCollector */
internal suspend fun tokenCollectionJob(
    tokenStore: TokenStore,
    token: MutableState<String?>,
    booting: MutableState<Boolean>
) {
    tokenStore.tokenFlow().collect(
        TokenFlowCollector(token, booting)
    )
}
