/*
 * Suspends while writing a non-null token string to the token store.
 */
package com.syrilia.chat

import com.syrilia.chat.data.TokenStore

/** 协程：写入新 token */
internal suspend fun setTokenJob(tokenStore: TokenStore, newToken: String) {
    tokenStore.setToken(newToken)
}
