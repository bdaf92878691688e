/*
 * Fetches and caches IM user profiles and wraps friend operations. Most SDK calls go through
 * reflection, so a method missing at runtime yields an empty or failure result. Each call suspends
 * with suspendCancellableCoroutine and is resumed by a callback class, or directly when no usable
 * method is found. Fetched profiles fill a shared cache, and a change bumps ImStateManager's
 * profile tick. getFriendProfiles chains the friend-ID lookup with a batch fetch.
 */
package com.syrilia.chat.im

import android.util.Log
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ImProfileManager(
    private val stateManager: ImStateManager
) {
    /**
     * Keyed by IM user ID. Only batchFetchProfiles fills it and only clearCache empties it, so
     * entries outlive a single fetch.
     */
    private val profileCache = ConcurrentHashMap<String, ImUserProfile>()

    fun getCachedProfile(userId: String): ImUserProfile? = profileCache[userId]

    /**
     * Returns profiles keyed by ID in the SDK's result order. An empty input returns at once,
     * without an SDK call or a tick bump.
     */
    suspend fun batchFetchProfiles(userIds: List<String>): Map<String, ImUserProfile> {
        if (userIds.isEmpty()) return emptyMap()
        // Duplicate IDs are removed before the call, so [a, b, a] asks the SDK for [a, b].
        val uniq = userIds.distinct()
        val list = suspendCancellableCoroutine<List<V2TIMUserFullInfo>> { cont ->
            // getUsersInfo belongs to V2TIMManager, not to the friendship manager.
            val timManager: Any = V2TIMManager.getInstance()
            val cb = BatchFetchCallback(cont)
            try {
                // The method is matched only by name and two parameters, and the first match is
                // invoked with the ID list and the callback.
                val m = timManager.javaClass.methods.firstOrNull {
                    it.name == "getUsersInfo" && it.parameterTypes.size == 2
                }
                if (m != null) {
                    m.invoke(timManager, uniq, cb)
                    // From here the callback owns resuming, and returning skips the direct resume
                    // below.
                    return@suspendCancellableCoroutine
                }
            } catch (e: Throwable) {
                // ignore
            }
            cont.resume(emptyList())
        }
        val m = LinkedHashMap<String, ImUserProfile>()
        var changed = false
        for (u in list) {
            val p = ImUserProfile(u.userID, u.nickName, u.faceUrl)
            // put returns the previous entry, so changed becomes true when there was none or it is
            // not equal to p, as on a first fetch or a new nickname.
            if (profileCache.put(u.userID, p) != p) changed = true
            m[u.userID] = p
        }
        // The tick is bumped only when a profile is new or changed: pages that reload on it
        // (FriendsPage) fetch profiles themselves and would otherwise reload forever.
        if (changed) {
            stateManager.incrementProfileTick()
        }
        return m
    }

    /**
     * Null or blank arguments are not written onto the info. A failed update throws.
     */
    suspend fun setSelfProfile(nick: String?, avatarUrl: String?) {
        val info = V2TIMUserFullInfo()
        if (!nick.isNullOrBlank()) setNickNameCompat(info, nick)
        if (!avatarUrl.isNullOrBlank()) info.faceUrl = avatarUrl
        // The cache is not updated here, so getCachedProfile returns the old self profile until a
        // later batch fetch.
        suspendCancellableCoroutine<Unit> { cont ->
            V2TIMManager.getInstance().setSelfInfo(info, SetSelfProfileCallback(cont))
        }
    }

    fun clearCache() {
        profileCache.clear()
    }

    /**
     * Tries a static getFriendshipManager first, then the same method on the V2TIMManager
     * instance. It returns null if both attempts throw.
     */
    private fun getFriendshipManagerAny(): Any? {
        return try {
            val m = V2TIMManager::class.java.getMethod("getFriendshipManager")
            m.invoke(null)
        } catch (e: Throwable) {
            try {
                val inst = V2TIMManager.getInstance()
                val m = inst.javaClass.getMethod("getFriendshipManager")
                m.invoke(inst)
            } catch (e1: Throwable) {
                null
            }
        }
    }

    /**
     * Both setter spellings and the declared field are tried, each failure swallowed. If all three
     * fail, the nickname is silently left unset.
     */
    private fun setNickNameCompat(info: V2TIMUserFullInfo, nick: String) {
        try {
            info.javaClass.getMethod("setNickName", String::class.java).invoke(info, nick)
        } catch (e: Throwable) {
        }
        try {
            info.javaClass.getMethod("setNickname", String::class.java).invoke(info, nick)
        } catch (e: Throwable) {
        }
        try {
            val f = info.javaClass.getDeclaredField("nickName")
            f.isAccessible = true
            f.set(info, nick)
        } catch (e: Throwable) {
        }
    }

    private fun friendTypeBoth(): Int {
        // Reads V2TIMFriendshipManager.V2TIM_FRIEND_TYPE_BOTH via reflection, falls back to 2.
        return try {
            val cls = Class.forName("com.tencent.imsdk.v2.V2TIMFriendshipManager")
            val f = cls.getField("V2TIM_FRIEND_TYPE_BOTH")
            f.getInt(null)
        } catch (e: Throwable) {
            2
        }
    }

    /**
     * Returns null when the class is missing or neither the no-argument nor the String constructor
     * works.
     */
    private fun buildFriendAddApplication(userId: String): Any? {
        val cls = runCatching { Class.forName("com.tencent.imsdk.v2.V2TIMFriendAddApplication") }.getOrNull() ?: return null
        val inst = runCatching { cls.getConstructor().newInstance() }.getOrNull()
            ?: runCatching { cls.getConstructor(String::class.java).newInstance(userId) }.getOrNull()
            ?: return null
        // Every spelling of the ID setter and field is tried, ignoring failures, so whichever one
        // exists takes the ID.
        runCatching { cls.getMethod("setUserID", String::class.java).invoke(inst, userId) }
        runCatching { cls.getMethod("setUserId", String::class.java).invoke(inst, userId) }
        runCatching {
            val f = cls.getDeclaredField("userID")
            f.isAccessible = true
            f.set(inst, userId)
        }
        runCatching {
            val f = cls.getDeclaredField("userId")
            f.isAccessible = true
            f.set(inst, userId)
        }
        val t = friendTypeBoth()
        runCatching { cls.getMethod("setAddType", Int::class.javaPrimitiveType).invoke(inst, t) }
        runCatching {
            val f = cls.getDeclaredField("addType")
            f.isAccessible = true
            f.setInt(inst, t)
        }
        return inst
    }

    /**
     * Resolves to (true, null) on success or (false, message). Each early exit resumes directly
     * with a fixed message.
     */
    suspend fun addFriend(imUserId: String): Pair<Boolean, String?> {
        return suspendCancellableCoroutine { cont ->
            val fm = getFriendshipManagerAny()
            if (fm == null) {
                cont.resume(false to "FriendshipManager not available")
                return@suspendCancellableCoroutine
            }
            val app = buildFriendAddApplication(imUserId)
            if (app == null) {
                cont.resume(false to "AddFriend not supported by this IM SDK")
                return@suspendCancellableCoroutine
            }
            val cb = AddFriendCallback(cont)
            try {
                // A two-parameter overload with other types makes invoke throw, which lands in the
                // catch and ends in the not-found result.
                val m = fm.javaClass.methods.firstOrNull {
                    it.name == "addFriend" && it.parameterTypes.size == 2
                }
                if (m != null) {
                    m.invoke(fm, app, cb)
                    return@suspendCancellableCoroutine
                }
            } catch (e: Throwable) {
                // ignore
            }
            cont.resume(false to "AddFriend method not found")
        }
    }

    /**
     * Works like addFriend but needs no request object: the ID is passed in a one-element list
     * with a delete type.
     */
    suspend fun deleteFriend(imUserId: String): Pair<Boolean, String?> {
        return suspendCancellableCoroutine { cont ->
            val fm = getFriendshipManagerAny()
            if (fm == null) {
                Log.e("IMClient", "删除好友失败：FriendshipManager不可用")
                cont.resume(false to "好友管理功能不可用")
                return@suspendCancellableCoroutine
            }

            // 使用V2TIMFriendshipManager的deleteFromFriendList方法
            val cb = DeleteFriendCallback(imUserId, cont)
            try {
                Log.d("IMClient", "尝试调用删除好友方法：$imUserId")

                // 查找可用的删除方法
                val deleteMethod = fm.javaClass.methods.firstOrNull {
                    // Only the parameter count is checked, so a mismatched overload throws on
                    // invoke and falls through to the failure result.
                    it.name == "deleteFromFriendList" && it.parameterTypes.size == 3
                }

                if (deleteMethod != null) {
                    Log.d("IMClient", "找到 deleteFromFriendList(List, int, V2TIMValueCallback) 方法")
                    // 调用deleteFromFriendList方法删除好友
                    // 参数：用户ID列表，删除类型，回调
                    val deleteType = 2 // 双向删除
                    deleteMethod.invoke(fm, listOf(imUserId), deleteType, cb)
                    Log.d("IMClient", "已调用删除好友方法（双向删除）")
                    return@suspendCancellableCoroutine
                } else {
                    Log.e("IMClient", "未找到 deleteFromFriendList 方法")
                }
            } catch (e: Throwable) {
                // ignore
            }
            Log.e("IMClient", "DeleteFriend method not found")
            cont.resume(false to "删除好友功能不可用，请更新应用")
        }
    }

    /**
     * Tries getFriendList(type, callback) with friendTypeBoth first, then getFriendList(callback).
     * A missing manager, missing methods or a throwing call each give an empty list.
     */
    suspend fun getFriendListImIds(): List<String> {
        val fm = getFriendshipManagerAny() ?: return emptyList()
        return suspendCancellableCoroutine { cont ->
            val cb = FriendListIdsCallback(cont)
            try {
                // 尝试 getFriendList(int, callback)
                val m2 = fm.javaClass.methods.firstOrNull {
                    it.name == "getFriendList" && it.parameterTypes.size == 2
                }
                if (m2 != null) {
                    val t = friendTypeBoth()
                    m2.invoke(fm, t, cb)
                    return@suspendCancellableCoroutine
                }
                // fallback getFriendList(callback)
                val m1 = fm.javaClass.methods.firstOrNull {
                    it.name == "getFriendList" && it.parameterTypes.size == 1
                }
                if (m1 != null) {
                    m1.invoke(fm, cb)
                    return@suspendCancellableCoroutine
                }
            } catch (e: Throwable) {
                // ignore
            }
            cont.resume(emptyList())
        }
    }

    suspend fun getFriendProfiles(): List<ImUserProfile> {
        val ids = getFriendListImIds()
        if (ids.isEmpty()) return emptyList()
        val m = batchFetchProfiles(ids)
        // Order follows the friend list, and a fetched profile wins over a cached one. A friend
        // found in neither gets a placeholder, so ID u1 becomes (u1, u1, null).
        return ids.mapNotNull { id -> m[id] ?: profileCache[id] ?: ImUserProfile(id, id, null) }
    }
}
