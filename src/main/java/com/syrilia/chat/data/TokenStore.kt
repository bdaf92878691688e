package com.syrilia.chat.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 鉴权 token 持久化（DataStore<Preferences>），并在内存中缓存最近一次读到或写入的值。
 *
 * 对外 API：
 *   - tokenFlow(): 读取 token 的 Flow，每次 emit 时同时更新内存缓存
 *   - peekToken(): 同步快读（缓存为空时阻塞读盘，缓存命中后直接返回）
 *   - setToken(token): 写盘并更新内存缓存；登出时传 null
 */
class TokenStore(private val ctx: Context) {
    private val KEY_TOKEN = stringPreferencesKey("token")

    /** 每次 DataStore 数据 emit 时取出 token，并同步更新内存缓存 */
    fun tokenFlow(): Flow<String?> = ctx.dataStore.data.map { prefs ->
        val t = prefs[KEY_TOKEN]
        cached = t
        t
    }

    /**
     * 缓存为空时走 runBlocking 从磁盘读取并写入缓存，否则直接返回 @Volatile 缓存。
     */
    @Volatile private var cached: String? = null
    /**
     * A null token is never cached, so before login or after logout every call blocks on a disk
     * read.
     */
    fun peekToken(): String? = cached ?: runBlocking {
        val t = ctx.dataStore.data.first()[KEY_TOKEN]
        cached = t
        t
    }

    /** 写盘 token + 同步更新内存缓存 */
    suspend fun setToken(token: String?) {
        ctx.dataStore.edit { prefs ->
            if (token == null) prefs.remove(KEY_TOKEN) else prefs[KEY_TOKEN] = token
        }
        // The cache changes only after the write succeeds; if edit throws, the old value stays.
        cached = token
    }
}
