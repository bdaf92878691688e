/*
 * Turns Tencent IM group messages and group tips elements into chat-level results. detectAtType
 * classifies a message's @-mention list as none, all members or the current user. The two tips
 * handlers build display text from group-info and member change lists, and handleMemberInfoChange
 * uses formatMuteDuration for its bracketed duration suffix. Where a typed accessor fails or
 * yields nothing, the code reads getters or fields by reflection. The parsing functions catch
 * their own exceptions and return NONE, 0 or null instead of throwing, and no state is shared
 * between calls.
 */
package com.syrilia.chat.groupchat

import android.util.Log
import com.tencent.imsdk.v2.V2TIMGroupTipsElem
import com.tencent.imsdk.v2.V2TIMMessage

/**
 * All-member markers are checked before the user's own ID, so a list holding both returns AT_ALL.
 * A null or blank myUserId can never produce AT_ME. For example, ["u1","me"] with myUserId "me"
 * gives AT_ME.
 */
fun detectAtType(message: V2TIMMessage, myUserId: String?): AtType {
    @Suppress("UNCHECKED_CAST")
    val atList: List<String>? = try { message.groupAtUserList } catch (e: Exception) {
        // 直接调用失败时，通过反射调用 getter 获取
        try {
            // The reflective result is cast without checking its elements, so a list holding
            // non-strings is accepted here.
            val getter = message.javaClass.getMethod("getGroupAtUserList")
            val res = getter.invoke(message)
            res as? List<String>
        } catch (e: Exception) { null }
    }
    
    // Any exception in the checks below is logged and the function falls through to NONE.
    try
        {
            // 空值快速检查
            if (atList.isNullOrEmpty()) return AtType.NONE
            
            // 添加调试日志
            Log.d("GroupChat", "[@检测] atList size=${atList.size}, content=$atList, myUserId=$myUserId")
            atList.forEachIndexed { index, item -> 
                Log.d("GroupChat", "[@检测] atList[$index] = '$item' (length=${item.length})")
            }
            
            // 检测"@所有人"消息
            if (atList.size == 1 && atList[0] == "@") {
                Log.d("GroupChat", "[@检测] ✅ 检测到@所有人消息（单个@符号）")
                return AtType.AT_ALL
            }
            
            // 额外检测：空字符串可能表示@所有人
            if (atList.size == 1 && atList[0].isEmpty()) {
                Log.d("GroupChat", "[@检测] ✅ 检测到@所有人消息（空字符串）")
                return AtType.AT_ALL
            }
            
            // 其他检测@所有人方式的常量
            val atAllConstants =
                listOf(
                    "__kImSDK_MesssageAtALL__",
                    "V2TIM_AT_ALL",
                    "@TIM#AT_ALL",
                    "AT_ALL_TAG",
                    "@all",
                    "@ALL",
                )
            
            // 检测已知的@所有人常量
            if (atList.any { userId -> userId in atAllConstants }) {
                // A match on any entry is enough, even when the same list also names individual
                // users.
                Log.d("GroupChat", "[@检测] ✅ 检测到@所有人消息（已知常量）")
                return AtType.AT_ALL
            }
            
            // 检测@我
            if (!myUserId.isNullOrBlank() && atList.contains(myUserId)) {
                // This is reached only when no all-member marker matched.
                return AtType.AT_ME
            }
        } catch (e: Exception) {
            Log.e("GroupChat", "检测@功能失败: ${e.message}")
        }
    // This is reached for an empty list, a list naming only other users, or a check that threw.
    return AtType.NONE
}

// 通过反射读取消息序列号，失败时返回 0
fun V2TIMMessage.seqOrZero(): Long {
    return try {
        // Only public no-argument methods named getSeq are considered. A missing method or a
        // non-Long result gives 0, so callers cannot tell a failure from a real sequence of 0.
        val m =
            this::class.java.methods.firstOrNull { it.name == "getSeq" && it.parameterTypes.isEmpty() }
        (m?.invoke(this) as? Long) ?: 0L
    } catch (_: Throwable) {
        0L
    }
}

// 处理群资料修改
fun handleGroupInfoChange(elem: V2TIMGroupTipsElem, opName: String): String? {
    val changes = mutableListOf<String>()
    try {
        // 尝试从 elem.getGroupChangeInfoList() 读取
        val groupChangeInfoList = elem.groupChangeInfoList
        // The reflective fallback runs only when the typed list is null or empty, not when it
        // holds entries of unhandled types.
        if (!groupChangeInfoList.isNullOrEmpty()) {
            groupChangeInfoList.forEach { changeInfo ->
                when (changeInfo.type) {
                    // Only types 1 and 3 add text. A list holding only other types yields null.
                    1 -> {
                        val newName = changeInfo.value ?: "未知"
                        changes.add("$opName 修改了群名称为：$newName")
                    }
                    3 -> {
                        val notice = changeInfo.value ?: "空"
                        changes.add("$opName 修改了群公告：$notice")
                    }
                    else -> { /* 忽略其他类型 */ }
                }
            }
        } else {
            // 备用方案：反射获取群资料修改信息
            try {
                // getDeclaredField searches only the element's own class, not its superclasses.
                val field = elem.javaClass.getDeclaredField("groupInfoChangeItemList")
                field.isAccessible = true
                val itemList = field.get(elem) as? List<*>
                itemList?.forEach { item ->
                    if (item != null) {
                        val typeField = item.javaClass.getDeclaredField("groupInfoChangeType")
                        typeField.isAccessible = true
                        // A failure on one item ends the loop through the outer catch. Changes
                        // already collected are still returned.
                        val changeType = typeField.getInt(item)

                        val valueField = item.javaClass.getDeclaredField("valueChanged")
                        valueField.isAccessible = true
                        val valueChanged = valueField.get(item) as? String

                        when (changeType) {
                            1 -> {
                                changes.add("$opName 修改了群名称为：${valueChanged ?: "未知"}")
                            }
                            // This path shows an empty notice as 空, while the typed path
                            // substitutes 空 only for null.
                            3 -> {
                                changes.add(
                                    "$opName 修改了群公告：${valueChanged?.takeIf { it.isNotEmpty() } ?: "空"}",
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("GroupChat", "反射获取群资料修改失败: ${e.message}")
            }
        }
    } catch (e: Exception) {
        Log.e("GroupChat", "解析群资料修改失败: ${e.message}")
    }
    // Two changes by A give "A 修改了群名称为：X, A 修改了群公告：Y".
    return if (changes.isNotEmpty()) changes.joinToString(", ") else null
}

// 处理成员信息修改（禁言）
fun handleMemberInfoChange(
    elem: V2TIMGroupTipsElem,
    opName: String,
    nameOf: (String) -> String,
): String? {
    val changes = mutableListOf<String>()
    try {
        // A null change list returns null at once.
        val list = elem.memberChangeInfoList ?: return null
        list.forEach { changeInfo ->
            val uid = try {
                val m = changeInfo::class.java.getMethod("getUserID")
                m.invoke(changeInfo) as? String
            } catch (_: Exception) { null } ?: return@forEach
            // A missing or non-Long mute time becomes 0, which is reported as an unmute.
            val muteTime = try {
                val m = changeInfo::class.java.getMethod("getMuteTime")
                (m.invoke(changeInfo) as? Long)
            } catch (_: Exception) { null } ?: 0L
            if (muteTime <= 0) {
                changes.add("$opName 解除了 ${nameOf(uid)} 的禁言")
            } else {
                val nowSec = System.currentTimeMillis() / 1000
                // 超过当前时间一年以上时视为截止时间戳，换算为剩余时长
                val durationSec = if (muteTime > nowSec + 31536000) muteTime - nowSec else muteTime
                changes.add("$opName 禁言了 ${nameOf(uid)} ${formatMuteDuration(durationSec)}")
            }
        }
    } catch (_: Exception) {
    }
    // An exception partway through still returns the entries gathered before it, joined with a
    // full-width semicolon.
    return if (changes.isNotEmpty()) changes.joinToString("；") else null
}

// 格式化禁言时长
fun formatMuteDuration(seconds: Long): String {
    // A non-positive duration gives no suffix.
    if (seconds <= 0) return ""
    val s = seconds.coerceAtLeast(1)
    val day = 24 * 3600L
    val hour = 3600L
    val min = 60L
    // The largest fitting unit wins, and division truncates. For example, 5400 seconds gives
    // "（1小时）". Spans of 100 years or more are shown as near-permanent.
    return when {
        s >= day * 365 * 100 -> "（近似永久）"
        s >= day -> "（${s / day}天）"
        s >= hour -> "（${s / hour}小时）"
        s >= min -> "（${s / min}分钟）"
        else -> "（${s}秒）"
    }
}
