/*
 * Adds a Bearer Authorization header using the token the store holds when each request is made, or
 * sends the request unchanged when there is none.
 */
package com.syrilia.chat.data

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val token = tokenStore.peekToken()

        // A null, empty or whitespace-only token skips the header entirely.
        val newReq = if (!token.isNullOrBlank()) {
            req.newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            req
        }
        return chain.proceed(newReq)
    }
}
