/*
 * Turns the SDK's friend-list result into user IDs for a suspended caller, reading each entry by
 * reflection. An item is first unwrapped through getFriendInfo when it has one. Its ID is then
 * read via getUserID or, failing that, from a declared userID field. Blank IDs are dropped, and
 * errors resume with an empty list.
 */
package com.syrilia.chat.im

import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class FriendListIdsCallback(
    private val cont: CancellableContinuation<List<String>>
) : V2TIMValueCallback<Any?> {
    override fun onSuccess(data: Any?) {
        val ids = ArrayList<String>()
        // A result that is null or not a List counts as empty, so the caller gets an empty list.
        val list = (data as? List<*>) ?: emptyList<Any>()

        for (item in list) {
            if (item == null) continue

            // 方法1: 从 friendInfo（没有则直接用对象本身）调用 getUserID
            var uid: String? = runCatching {
                val friendInfo = item.javaClass.methods.firstOrNull {
                    it.name == "getFriendInfo" && it.parameterTypes.isEmpty()
                }?.invoke(item) ?: item

                val userIdMethod = friendInfo.javaClass.methods.firstOrNull {
                    it.name == "getUserID" && it.parameterTypes.isEmpty()
                }
                userIdMethod?.invoke(friendInfo) as? String
            }.getOrNull()

            // 方法2: 从 friendInfo（没有则直接用对象本身）读取 userID 字段
            if (uid == null) {
                uid = runCatching {
                    val friendInfo = item.javaClass.methods.firstOrNull {
                        it.name == "getFriendInfo" && it.parameterTypes.isEmpty()
                    }?.invoke(item) ?: item

                    // getDeclaredField looks only at the exact runtime class, so a userID field
                    // inherited from a superclass is not found and uid stays null.
                    val field = friendInfo.javaClass.getDeclaredField("userID")
                    field.isAccessible = true
                    field.get(friendInfo) as? String
                }.getOrNull()
            }

            if (!uid.isNullOrBlank()) ids.add(uid)
        }

        // distinct keeps the first-seen order, so IDs a, b, a come back as a, b.
        cont.resume(ids.distinct())
    }

    override fun onError(code: Int, desc: String?) {
        cont.resume(emptyList())
    }
}
