/*
 * Suspends while writing null to the token store, which clears the saved token.
 */
package com.syrilia.chat

import com.syrilia.chat.data.TokenStore

/** 清除 token */
internal suspend fun clearTokenJob(tokenStore: TokenStore) {
    tokenStore.setToken(null)
}
