/*
 * Builds Retrofit implementations of ApiService on OkHttp, with Gson conversion and request and
 * response-line logging. create reads the token through AuthInterceptor on every request, so a
 * token saved later still takes effect. createWithToken fixes one token for that client's whole
 * lifetime. Each call builds a new OkHttpClient, so clients do not share a connection pool.
 */
package com.syrilia.chat.data

import com.syrilia.chat.AppConfig
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    fun create(tokenStore: TokenStore): ApiService {
        val log = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        // Auth is added before logging, so the request that gets logged already carries the
        // header. BASIC level prints only request and response lines, not headers.
        val ok = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenStore))
            .addInterceptor(log)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(AppConfig.BASE_URL)
            .client(ok)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(ApiService::class.java)
    }

    /** 直接使用给定的 Bearer token 创建 ApiService */
    fun createWithToken(token: String): ApiService {
        val log = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val ok = OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->
                val req = chain.request()
                val newReq = req.newBuilder()
                    .addHeader("Authorization", "Bearer $token")
                    .build()
                chain.proceed(newReq)
            })
            .addInterceptor(log)
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(AppConfig.BASE_URL)
            .client(ok)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(ApiService::class.java)
    }
}
