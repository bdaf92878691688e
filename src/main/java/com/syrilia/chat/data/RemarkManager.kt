/*
 * Keeps per-user remark strings in a private SharedPreferences file and, when an ApiService is
 * supplied, mirrors writes, deletes and reads against the server. Every local write or delete
 * touches two keys, the id with and without the "app_" prefix, so a lookup by either form finds
 * the same remark. Server calls send the id with "app_" stripped. The suspend methods run on
 * Dispatchers.IO and fall back to cached values or empty results when the API is absent, answers
 * with a non-zero code or throws.
 */
package com.syrilia.chat.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemarkManager(context: Context, private val api: ApiService? = null) {
    private val prefs: SharedPreferences = context.getSharedPreferences("user_remarks", Context.MODE_PRIVATE)

    /**
     * Returns true when there is no API or the call throws, since the local copy is already saved;
     * only a server reply with a non-zero code yields false.
     */
    suspend fun setRemarkAsync(userId: String, remark: String): Boolean = withContext(Dispatchers.IO) {
        try {
            setRemarkLocal(userId, remark)
            val apiInstance = api ?: return@withContext true
            val targetUid = if (userId.startsWith("app_")) userId.removePrefix("app_") else userId
            val resp = apiInstance.setRemark(mapOf("target_uid" to targetUid, "remark" to remark))
            resp.code == 0
        } catch (e: Exception) {
            Log.e("RemarkManager", "同步备注失败: ${e.message}")
            true
        }
    }

    /**
     * Mirrors the remark under the paired key: "app_42" also writes "42", and "42" also writes
     * "app_42".
     */
    fun setRemarkLocal(userId: String, remark: String) {
        prefs.edit().putString(userId, remark).apply()
        if (userId.startsWith("app_")) {
            prefs.edit().putString(userId.removePrefix("app_"), remark).apply()
        } else {
            prefs.edit().putString("app_$userId", remark).apply()
        }
    }

    fun getRemark(userId: String): String? {
        return prefs.getString(userId, null)
    }

    /**
     * A zero code with a missing or blank remark returns null without touching the cache; a
     * non-zero code or any exception returns the cached remark instead.
     */
    suspend fun syncRemarkFromCloud(userId: String): String? = withContext(Dispatchers.IO) {
        try {
            val apiInstance = api ?: return@withContext getRemark(userId)
            val targetUid = if (userId.startsWith("app_")) userId.removePrefix("app_") else userId
            val resp = apiInstance.getRemark(targetUid)
            if (resp.code == 0) {
                @Suppress("UNCHECKED_CAST")
                val data = resp.data as Map<String, Any?>? ?: return@withContext null
                val remark = data["remark"] as? String
                if (!remark.isNullOrBlank()) {
                    setRemarkLocal(userId, remark)
                    remark
                } else {
                    null
                }
            } else {
                getRemark(userId)
            }
        } catch (e: Exception) {
            Log.e("RemarkManager", "同步备注失败: ${e.message}")
            getRemark(userId)
        }
    }

    suspend fun syncRemarksFromCloud(userIds: List<String>): Map<String, String> = withContext(Dispatchers.IO) {
        try {
            val apiInstance = api ?: return@withContext emptyMap()
            if (userIds.isEmpty()) return@withContext emptyMap()
            // Stripping then de-duplicating means ["app_7", "7"] sends the single uid "7".
            val targetUids = userIds.map { if (it.startsWith("app_")) it.removePrefix("app_") else it }.distinct()
            val resp = apiInstance.batchRemarks(mapOf("target_uids" to targetUids))
            if (resp.code == 0) {
                @Suppress("UNCHECKED_CAST")
                val data = resp.data as Map<String, String>? ?: emptyMap()
                // Keys come back as server uids, and setRemarkLocal also stores each one under its
                // "app_" form.
                data.forEach { (uid, remark) ->
                    setRemarkLocal(uid, remark)
                }
                data
            } else {
                emptyMap()
            }
        } catch (e: Exception) {
            Log.e("RemarkManager", "批量同步备注失败: ${e.message}")
            emptyMap()
        }
    }

    /**
     * Unlike setRemarkAsync, an exception here yields false even though the local entries are
     * already gone.
     */
    suspend fun removeRemarkAsync(userId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            removeRemarkLocal(userId)
            val apiInstance = api ?: return@withContext true
            val targetUid = if (userId.startsWith("app_")) userId.removePrefix("app_") else userId
            val resp = apiInstance.deleteRemark(mapOf("target_uid" to targetUid))
            resp.code == 0
        } catch (e: Exception) {
            Log.e("RemarkManager", "删除备注失败: ${e.message}")
            false
        }
    }

    fun removeRemarkLocal(userId: String) {
        prefs.edit().remove(userId).apply()
        if (userId.startsWith("app_")) {
            prefs.edit().remove(userId.removePrefix("app_")).apply()
        } else {
            prefs.edit().remove("app_$userId").apply()
        }
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    /**
     * Because each remark is stored under two keys, every remark normally appears twice, once per
     * id form; non-string values are dropped.
     */
    fun getAllRemarks(): Map<String, String> {
        return prefs.all.mapNotNull { (k, v) ->
            if (v is String) k to v else null
        }.toMap()
    }

    suspend fun syncAllRemarksFromCloud(): List<Map<String, Any?>> = withContext(Dispatchers.IO) {
        try {
            val apiInstance = api ?: return@withContext emptyList()
            val resp = apiInstance.listRemarks()
            if (resp.code == 0) {
                @Suppress("UNCHECKED_CAST")
                val list = resp.data as List<Map<String, Any?>>? ?: emptyList()
                // 回填本地缓存
                list.forEach { remarkData ->
                    val targetUid = remarkData["target_uid"] as? String
                    val remark = remarkData["remark"] as? String
                    // Entries lacking a uid or remark are skipped for caching but are still
                    // returned in the list.
                    if (!targetUid.isNullOrBlank() && !remark.isNullOrBlank()) {
                        setRemarkLocal(targetUid, remark)
                    }
                }
                list
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("RemarkManager", "同步所有备注失败: ${e.message}")
            emptyList()
        }
    }
}
