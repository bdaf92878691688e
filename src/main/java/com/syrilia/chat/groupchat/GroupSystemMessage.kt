/*
 * Renders one chat message as a centered, single-line system notice, or renders nothing. If the
 * message carries group tips, it gathers the affected user IDs, loads their backend and IM
 * profiles once per message, and builds the text from the tip type and the operator's name.
 * Otherwise it looks for a custom element whose UTF-8 payload starts with a marker and reads the
 * rest as JSON. Callers supply name resolution and operator-ID extraction as lambdas, plus the
 * user cache passed to ensureBackendUser.
 */
package com.syrilia.chat.groupchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrilia.chat.data.ApiService
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.ensureBackendUser
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupTipsElem
import com.tencent.imsdk.v2.V2TIMMessage
import org.json.JSONObject

@Composable
fun GroupSystemMessage(
    message: V2TIMMessage,
    displayName: (String?, String?) -> String,
    extractTipsOpUserId: (V2TIMGroupTipsElem, String?) -> String,
    api: ApiService,
    im: IMClient,
    userCache: Map<String, UserItem>
) {
    val tipsElem = message.groupTipsElem
    if (tipsElem != null) {
        val applyId = extractTipsOpUserId(tipsElem, message.sender)
        // Collects the operator, listed members and change-info members. distinct() keeps one
        // fetch per ID even when, for example, the operator also appears in the member list.
        val idsToFetch = run {
            val ids = mutableListOf<String>()
            if (applyId.isNotBlank()) ids.add(applyId)
            tipsElem.memberList?.forEach { m -> val mid = m.userID; if (!mid.isNullOrBlank()) ids.add(mid) }
            // A failure while iterating the change-info list drops only those IDs. IDs already
            // gathered are still fetched.
            try {
                tipsElem.memberChangeInfoList?.forEach { mc ->
                    // getUserID is looked up reflectively since not every SDK version exposes it
                    val mcUid = try { val getter = mc.javaClass.getMethod("getUserID"); getter.invoke(mc) as? String } catch (_: Exception) { null }
                    if (!mcUid.isNullOrBlank()) ids.add(mcUid)
                }
            } catch (_: Exception) {}
            ids.distinct()
        }
        // Falls back to the timestamp when msgID is null. Because the effect restarts only when
        // this key changes, recomposition does not fetch again.
        val keyForFetch = message.msgID ?: message.timestamp
        LaunchedEffect(keyForFetch) {
            // Backend lookups run one at a time, in order, before the IM batch fetch. Any
            // exception from the batch fetch is swallowed.
            idsToFetch.forEach { id -> ensureBackendUser(api, id, userCache) }
            runCatching { im.batchFetchProfiles(idsToFetch) }
        }
        val opMemberName = tipsElem.opMember
        val opUserId = extractTipsOpUserId(tipsElem, message.sender)
        // A blank operator is labelled as the system and any ID containing TIM#SYSTEM as an admin.
        // Other IDs use displayName with the opMember nickname, or null if there is no opMember.
        val operatorDisplayName = when {
            opUserId.isBlank() -> "系统"
            opUserId == "@TIM#SYSTEM" || opUserId.contains("TIM#SYSTEM") -> "管理员"
            else -> displayName(opUserId, opMemberName?.nickName)
        }
        // Types 1 to 8 map to notices, and any other type yields null. A null memberList becomes
        // "未知", while an empty list gives an empty names string.
        val tipText = when (tipsElem.type) {
            1 -> {
                val names = tipsElem.memberList?.joinToString("、") { displayName(it.userID, it.nickName) } ?: "未知"
                "$names 加入了群聊"
            }
            2 -> {
                val names = tipsElem.memberList?.joinToString("、") { displayName(it.userID, it.nickName) } ?: "未知"
                "$operatorDisplayName 邀请 $names 加入了群聊"
            }
            3 -> "$operatorDisplayName 退出了群聊"
            4 -> {
                val names = tipsElem.memberList?.joinToString("、") { displayName(it.userID, it.nickName) } ?: "未知"
                "$operatorDisplayName 将 $names 移出群聊"
            }
            5 -> {
                val names = tipsElem.memberList?.joinToString("、") { displayName(it.userID, it.nickName) } ?: "未知"
                "$names 被设置为管理员"
            }
            6 -> {
                val names = tipsElem.memberList?.joinToString("、") { displayName(it.userID, it.nickName) } ?: "未知"
                "$names 被取消管理员身份"
            }
            7 -> handleGroupInfoChange(tipsElem, operatorDisplayName)
            // Member info changes resolve names by user ID only, with no nickname hint.
            8 -> handleMemberInfoChange(tipsElem, operatorDisplayName) { uid: String -> displayName(uid, null) }
            else -> null
        }
        // A null tip text draws no row, so unknown tip types take no vertical space.
        if (tipText != null) {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                Text(text = tipText, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
    } else {
        val custom = message.customElem
        val sysText = run {
            if (custom == null) return@run null
            // Any decoding failure is treated as "not a system tip".
            val dataStr = try { String(custom.data, Charsets.UTF_8) } catch (_: Throwable) { null }
            // The marker must sit at the very start of the payload. For example,
            // "__SYS_TIP__{"type":"revoke","op":"A"}" renders "A 撤回了一条消息".
            if (dataStr.isNullOrBlank() || !dataStr.startsWith("__SYS_TIP__")) return@run null
            val json = dataStr.removePrefix("__SYS_TIP__")
            // Malformed JSON throws here, and getOrNull turns that into null, so nothing is shown.
            // optString returns an empty string for missing keys, so a mute tip without a duration
            // still renders, ending in a space.
            runCatching {
                val o = JSONObject(json)
                // Unrecognised types fall back to a free-form "text" field. If that field is
                // blank, nothing is shown.
                when (o.optString("type")) {
                    "mute" -> {
                        val op = o.optString("op")
                        val target = o.optString("target")
                        val dur = o.optString("duration")
                        "$op 禁言了 $target $dur"
                    }
                    "unmute" -> {
                        val op = o.optString("op")
                        val target = o.optString("target")
                        "$op 解除了 $target 的禁言"
                    }
                    "revoke" -> {
                        val op = o.optString("op")
                        "$op 撤回了一条消息"
                    }
                    else -> o.optString("text").takeIf { it.isNotBlank() }
                }
            }.getOrNull()
        }
        if (!sysText.isNullOrBlank()) {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // Custom tips use onSurfaceVariant, while group tips above use primary.
                Text(text = sysText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
