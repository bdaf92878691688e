/*
 * Wraps the IM SDK's callback-based message operations (send, history fetch, mark read, revoke,
 * delete) as suspend functions, each resuming its coroutine once from the SDK callback. The class
 * holds no state, and each method fetches the SDK manager itself. Calls that may not exist on the
 * linked SDK are found by reflection, and a missing method becomes an ordinary failure result
 * instead of a crash. History calls return null on failure. Sends return a Pair whose string is
 * empty on success or "[code] desc" on error. The local-first history helpers try a reflectively
 * built option query and fall back to the plain history call only when that query yields null.
 */
package com.syrilia.chat.im

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSendCallback
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 消息模块：发送/拉取/已读/撤回/删除
 */
class ImMessageManager {

    /**
     * 本地优先拉取单聊历史，本地无结果时回退到普通拉取
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getC2CHistoryLocalOnly(
        userId: String?,
        count: Int,
        lastMsg: V2TIMMessage?
    ): List<V2TIMMessage>? {
        // The constant name is looked up as a static field name by getHistoryByOption. A non-null
        // result returns even when it is an empty list, so an empty local page does not trigger
        // the fallback. Only a null result (type not resolvable, reflection failure or SDK error)
        // reaches getC2CHistory.
        val local = getHistoryByOption("V2TIM_GET_LOCAL_OLDER_MSG", userId, null, count, lastMsg)
        if (local != null) return local
        return getC2CHistory(userId, count, lastMsg)
    }

    /**
     * Group counterpart of getC2CHistoryLocalOnly: the same local-first query with groupId set and
     * userId null, falling back to getGroupHistory only on a null result.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getGroupHistoryLocalOnly(
        groupId: String?,
        count: Int,
        lastMsg: V2TIMMessage?
    ): List<V2TIMMessage>? {
        val local = getHistoryByOption("V2TIM_GET_LOCAL_OLDER_MSG", null, groupId, count, lastMsg)
        if (local != null) return local
        return getGroupHistory(groupId, count, lastMsg)
    }

    /**
     * 反射构造 V2TIMMessageListGetOption，并调用 getHistoryMessageList(option, callback)
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun getHistoryByOption(
        getTypeConst: String,
        userId: String?,
        groupId: String?,
        count: Int,
        lastMsg: V2TIMMessage?
    ): List<V2TIMMessage>? {
        // Any exception here returns null, including one thrown by a setter that setProp invokes,
        // so the local-only callers fall back instead of failing.
        return try {
            val mm = V2TIMManager.getMessageManager()
            val optClz = Class.forName("com.tencent.imsdk.v2.V2TIMMessageListGetOption")
            val opt = optClz.getDeclaredConstructor().newInstance()

            // Searches three places in order for a static field named getTypeConst and returns the
            // first value it finds. Each lookup failure is swallowed so the next place is tried.
            fun resolveGetType(): Any? {
                // 1) 尝试从 V2TIMMessageListGetOption 自身的静态字段中获取
                try {
                    val f = optClz.getField(getTypeConst)
                    return f.get(null)
                } catch (_: Throwable) {}
                // 2) 尝试从 com.tencent.imsdk.v2.V2TIMMessageGetType
                try {
                    val typeClz = Class.forName("com.tencent.imsdk.v2.V2TIMMessageGetType")
                    val f = typeClz.getField(getTypeConst)
                    return f.get(null)
                } catch (_: Throwable) {}
                // 3) 尝试从内部类（可能命名不同）中读取
                try {
                    // Takes the first nested class whose simple name contains "Type", ignoring
                    // case. A name containing "GetType" also matches this test.
                    val inner = optClz.declaredClasses.firstOrNull { it.simpleName.contains("GetType", true) || it.simpleName.contains("Type", true) }
                    if (inner != null) {
                        val f = inner.getField(getTypeConst)
                        return f.get(null)
                    }
                } catch (_: Throwable) {}
                return null
            }

            // If no place holds the constant, the option is never filled and null is returned.
            val localType = resolveGetType() ?: return null
            setProp(optClz, opt, "GetType", localType)
            setProp(optClz, opt, "Count", count)
            // Blank or null ids are not written, so the option keeps its default for that
            // property. Each caller passes only one of the two ids.
            if (!userId.isNullOrBlank()) setProp(optClz, opt, "UserID", userId)
            if (!groupId.isNullOrBlank()) setProp(optClz, opt, "GroupID", groupId)
            if (lastMsg != null) setProp(optClz, opt, "LastMsg", lastMsg)

            // Both callbacks check isActive before resuming, so a callback arriving after
            // cancellation does nothing. An SDK error resumes with null and the error code is
            // dropped.
            suspendCancellableCoroutine<List<V2TIMMessage>?> { cont ->
                val cb = object : V2TIMValueCallback<List<V2TIMMessage>> {
                    override fun onSuccess(data: List<V2TIMMessage>) {
                        if (cont.isActive) cont.resume(data) {}
                    }
                    override fun onError(code: Int, desc: String) {
                        if (cont.isActive) cont.resume(null) {}
                    }
                }
                // Picks the first public two-parameter overload with this name and passes (option,
                // callback). If the invoke throws or no such method exists, the coroutine resumes
                // with null at once.
                val getMethod = mm.javaClass.methods.firstOrNull { it.name == "getHistoryMessageList" && it.parameterTypes.size == 2 }
                if (getMethod != null) {
                    val r = runCatching { getMethod.invoke(mm, opt, cb) }
                    if (r.isFailure) cont.resume(null)
                } else {
                    cont.resume(null)
                }
            }
        } catch (_: Throwable) { null }
    }

    /**
     * Writes a property on the option object, first through a one-argument setter and then through
     * a declared field. For name "Count", the setter matched is any single-parameter method called
     * "setCount" ignoring case, and the field fallback matches "count".
     */
    private fun setProp(optClz: Class<*>, opt: Any, name: String, value: Any?) {
        // try setter first
        val setter = optClz.methods.firstOrNull { it.name.equals("set$name", true) && it.parameterTypes.size == 1 }
            ?: optClz.methods.firstOrNull { it.name.equals("set${name.replaceFirstChar { c -> c.uppercaseChar() }}", true) && it.parameterTypes.size == 1 }
        if (setter != null) {
            // Exceptions from the setter are not caught here and propagate to the caller.
            setter.invoke(opt, value)
            return
        }
        // fallback: field access
        try {
            // Field lookup ignores case, so a field named "userID" or "userid" matches name
            // "UserID". If no field matches, the value is silently not set, and a failing field
            // write is swallowed.
            val f = optClz.declaredFields.firstOrNull { it.name.equals(name.replaceFirstChar { c -> c.lowercaseChar() }, true) || it.name.equals(name, true) }
            if (f != null) {
                f.isAccessible = true
                f.set(opt, value)
            }
        } catch (_: Throwable) { }
    }

    /**
     * Sends a C2C text through a reflectively found three-parameter sendC2CTextMessage, called as
     * (text, peerId, callback). On success the Pair holds the sent message and "". On SDK error it
     * holds null and "[code] desc".
     */
    suspend fun sendC2CText(peerId: String, text: String): Pair<V2TIMMessage?, String> = suspendCancellableCoroutine { cont ->
        val m = V2TIMManager.getInstance()
        val cb = object : V2TIMValueCallback<V2TIMMessage> {
            override fun onSuccess(msg: V2TIMMessage?) { if (cont.isActive) cont.resume(msg to "") {} }
            override fun onError(code: Int, desc: String) { if (cont.isActive) cont.resume(null to "[$code] $desc") {} }
        }
        // 通过反射调用 sendC2CTextMessage(text, userID, callback)
        val canSend = runCatching {
            val sendMethod = m.javaClass.methods.firstOrNull { it.name == "sendC2CTextMessage" && it.parameterTypes.size == 3 }
            if (sendMethod != null) { sendMethod.invoke(m, text, peerId, cb); true } else false
        }.getOrDefault(false)
        // Covers both a missing method and an exception from invoke, since runCatching maps either
        // to false.
        if (!canSend) cont.resume(null to "[send] sendC2CTextMessage not found")
    }

    // C2C历史消息拉取（私聊）
    suspend fun getC2CHistory(userId: String?, count: Int, lastMsg: V2TIMMessage?): List<V2TIMMessage>? =
        suspendCancellableCoroutine { cont ->
            V2TIMManager.getMessageManager().getC2CHistoryMessageList(userId, count, lastMsg, object : V2TIMValueCallback<List<V2TIMMessage>> {
                // Resumes with the SDK's page as given. An error resumes with null, which callers
                // cannot tell apart from other failures.
                override fun onSuccess(data: List<V2TIMMessage>) { if (cont.isActive) cont.resume(data) {} }
                override fun onError(code: Int, desc: String) { if (cont.isActive) cont.resume(null) {} }
            })
        }

    // 发送群文本消息（成功返回消息体，失败返回错误描述）
    suspend fun sendGroupText(groupId: String, text: String): Pair<V2TIMMessage?, String> = suspendCancellableCoroutine { cont ->
        val mm = V2TIMManager.getMessageManager()
        // Every send in this class passes the same literal arguments 2, false and null after the
        // receiver and group ids. Group sends put null in the receiver slot, and C2C sends put
        // null in the group slot.
        val msg = mm.createTextMessage(text)
        // receiverId 传 null（对于群消息，receiverId 为 null，使用 groupId 参数）
        mm.sendMessage(msg, null, groupId, 2, false, null, object : V2TIMSendCallback<V2TIMMessage> {
            override fun onSuccess(msg: V2TIMMessage?) { if (cont.isActive) cont.resume(msg to "") {} }
            override fun onError(code: Int, desc: String) { if (cont.isActive) cont.resume(null to "[$code] $desc") {} }
            override fun onProgress(progress: Int) { /* ignore for text */ }
        })
    }

    // 发送群文本消息（带@功能，成功返回消息体，失败返回错误描述）
    suspend fun sendGroupTextAt(groupId: String, text: String, atUserList: List<String>): Pair<V2TIMMessage?, String> = suspendCancellableCoroutine { cont ->
        val mm = V2TIMManager.getMessageManager()
        // The log line includes the full message text and the list of @ user ids.
        android.util.Log.d("ImMessageManager", "📤 发送@消息 | groupId=$groupId | text=$text | atUserList=$atUserList")
        // 使用 createTextAtMessage 创建@消息
        val msg = runCatching {
            // Takes the first two-parameter createTextAtMessage and calls it as (text,
            // atUserList).
            val method = mm.javaClass.methods.firstOrNull { 
                it.name == "createTextAtMessage" && it.parameterTypes.size == 2 
            }
            if (method != null) {
                val result = method.invoke(mm, text, atUserList) as? V2TIMMessage
                android.util.Log.d("ImMessageManager", "✅ createTextAtMessage 成功 | msg=${result?.msgID}")
                result
            } else {
                android.util.Log.e("ImMessageManager", "❌ createTextAtMessage 方法不存在，回退到普通文本消息")
                // 回退到普通文本消息
                null
            }
        }.getOrNull() ?: mm.createTextMessage(text)
        
        mm.sendMessage(msg, null, groupId, 2, false, null, object : V2TIMSendCallback<V2TIMMessage> {
            override fun onSuccess(respMsg: V2TIMMessage?) { 
                if (cont.isActive) cont.resume(respMsg to "") {} 
            }
            override fun onError(code: Int, desc: String) { 
                if (cont.isActive) cont.resume(null to "[$code] $desc") {} 
            }
            override fun onProgress(progress: Int) { /* ignore for text */ }
        })
    }

    // 发送群自定义消息（成功/失败）
    suspend fun sendGroupCustom(groupId: String, data: ByteArray): Pair<Boolean, String> = suspendCancellableCoroutine { cont ->
        val mm = V2TIMManager.getMessageManager()
        // Only success or failure is reported. The sent message returned by the SDK is discarded.
        val msg = mm.createCustomMessage(data)
        V2TIMManager.getMessageManager().sendMessage(msg, null, groupId, 2, false, null, object : V2TIMSendCallback<V2TIMMessage> {
            override fun onSuccess(m: V2TIMMessage?) { if (cont.isActive) cont.resume(true to "") {} }
            override fun onError(code: Int, desc: String) { if (cont.isActive) cont.resume(false to "[$code] $desc") {} }
            override fun onProgress(progress: Int) { /* ignore for custom */ }
        })
    }

    // 发送群图片消息（返回消息体 + 错误信息），onProgress 回调可用于显示上传进度
    suspend fun sendGroupImage(groupId: String, imagePath: String, onProgress: (Int) -> Unit = {}): Pair<V2TIMMessage?, String> = suspendCancellableCoroutine { cont ->
        val mm = V2TIMManager.getMessageManager()
        val msg = mm.createImageMessage(imagePath)
        mm.sendMessage(msg, null, groupId, 2, false, null, object : V2TIMSendCallback<V2TIMMessage> {
            override fun onSuccess(m: V2TIMMessage?) { if (cont.isActive) cont.resume(m to "") {} }
            override fun onError(code: Int, desc: String) { if (cont.isActive) cont.resume(null to "[$code] $desc") {} }
            // Upload progress values from the SDK are passed to the caller's lambda unchanged, and
            // the default lambda ignores them.
            override fun onProgress(progress: Int) { onProgress(progress) }
        })
    }

    // 发送C2C图片消息（返回消息体 + 错误信息），onProgress 回调可用于显示上传进度
    suspend fun sendC2CImage(userId: String, imagePath: String, onProgress: (Int) -> Unit = {}): Pair<V2TIMMessage?, String> = suspendCancellableCoroutine { cont ->
        val mm = V2TIMManager.getMessageManager()
        val msg = mm.createImageMessage(imagePath)
        // C2C form of the image send: the userId goes in the receiver slot and the group slot is
        // null.
        mm.sendMessage(msg, userId, null, 2, false, null, object : V2TIMSendCallback<V2TIMMessage> {
            override fun onSuccess(m: V2TIMMessage?) { if (cont.isActive) cont.resume(m to "") {} }
            override fun onError(code: Int, desc: String) { if (cont.isActive) cont.resume(null to "[$code] $desc") {} }
            override fun onProgress(progress: Int) { onProgress(progress) }
        })
    }

    // 拉取群历史（返回消息列表或 null）
    suspend fun getGroupHistory(groupId: String?, count: Int, lastMsg: V2TIMMessage?): List<V2TIMMessage>? = suspendCancellableCoroutine { cont ->
        V2TIMManager.getMessageManager().getGroupHistoryMessageList(groupId, count, lastMsg, object : V2TIMValueCallback<List<V2TIMMessage>> {
            override fun onSuccess(data: List<V2TIMMessage>) { if (cont.isActive) cont.resume(data) {} }
            // Same contract as getC2CHistory: the list on success, null on error.
            override fun onError(code: Int, desc: String) { if (cont.isActive) cont.resume(null) {} }
        })
    }

    // 标记群已读（尝试调用 markGroupMessageAsRead(groupId, callback)）
    suspend fun markGroupRead(groupId: String) {
        // Declared suspend but never suspends. It returns as soon as the request is issued,
        // ignores the SDK outcome and swallows any exception thrown by the call.
        try {
            V2TIMManager.getMessageManager().markGroupMessageAsRead(groupId, object : V2TIMCallback {
                override fun onSuccess() { }
                override fun onError(code: Int, desc: String) { }
            })
        } catch (_: Throwable) { /* ignore */ }
    }

    // ============== 语音消息 ==============

    /**
     * 发送单聊语音消息（voicePath为本地语音文件路径，duration为时长（秒）），onProgress 回调可用于显示上传进度
     */
    suspend fun sendC2CSound(userId: String, voicePath: String, duration: Int, onProgress: (Int) -> Unit = {}): Pair<V2TIMMessage?, String> = suspendCancellableCoroutine { cont ->
        val mm = V2TIMManager.getMessageManager()
        // The duration is passed straight to createSoundMessage in seconds, as the doc comment
        // states. The method does not check it against the file.
        val msg = mm.createSoundMessage(voicePath, duration)
        mm.sendMessage(msg, userId, null, 2, false, null, object : V2TIMSendCallback<V2TIMMessage> {
            override fun onSuccess(m: V2TIMMessage?) { if (cont.isActive) cont.resume(m to "") {} }
            override fun onError(code: Int, desc: String) { if (cont.isActive) cont.resume(null to "[$code] $desc") {} }
            override fun onProgress(progress: Int) { onProgress(progress) }
        })
    }

    /**
     * 发送群聊语音消息（voicePath为本地语音文件路径，duration为时长（秒）），onProgress 回调可用于显示上传进度
     */
    suspend fun sendGroupSound(groupId: String, voicePath: String, duration: Int, onProgress: (Int) -> Unit = {}): Pair<V2TIMMessage?, String> = suspendCancellableCoroutine { cont ->
        val mm = V2TIMManager.getMessageManager()
        // Group form of sendC2CSound: the same message creation and progress forwarding, with
        // groupId in the group slot.
        val msg = mm.createSoundMessage(voicePath, duration)
        mm.sendMessage(msg, null, groupId, 2, false, null, object : V2TIMSendCallback<V2TIMMessage> {
            override fun onSuccess(m: V2TIMMessage?) { if (cont.isActive) cont.resume(m to "") {} }
            override fun onError(code: Int, desc: String) { if (cont.isActive) cont.resume(null to "[$code] $desc") {} }
            override fun onProgress(progress: Int) { onProgress(progress) }
        })
    }

    // 使用 revokeMessage 撤回消息
    suspend fun revokeMessage(message: V2TIMMessage): Pair<Boolean, String?> = suspendCancellableCoroutine { cont ->
        V2TIMManager.getMessageManager().revokeMessage(message, object : V2TIMCallback {
            // Success returns (true, null). Failure returns (false, desc) without the code, and
            // desc may itself be null.
            override fun onSuccess() { if (cont.isActive) cont.resume(true to null) {} }
            override fun onError(code: Int, desc: String?) { if (cont.isActive) cont.resume(false to desc) {} }
        })
    }

    /**
     * 删除消息（反射查找 2 参的 deleteMessages(messages, callback) 并调用）
     */
    suspend fun deleteMessages(messages: List<V2TIMMessage>): Pair<Boolean, String?> {
        val mm = V2TIMManager.getMessageManager()
        // An empty list returns success without calling the SDK. The manager is still fetched
        // above, before this check.
        if (messages.isEmpty()) return true to null
        return suspendCancellableCoroutine { cont ->
            val cb = object : V2TIMCallback {
                override fun onSuccess() { if (cont.isActive) cont.resume(true to null) {} }
                override fun onError(code: Int, desc: String?) { if (cont.isActive) cont.resume(false to desc) {} }
            }
            // 尝试 2 参签名
            val invoked = runCatching {
                // Only a public two-parameter deleteMessages is tried, called as (messages,
                // callback).
                val m2 = mm.javaClass.methods.firstOrNull { it.name == "deleteMessages" && it.parameterTypes.size == 2 }
                if (m2 != null) { m2.invoke(mm, messages, cb); true } else false
            }.getOrDefault(false)
            // Reached when the method is absent or invoke throws. In either case the result is
            // (false, "deleteMessages not found").
            if (!invoked) cont.resume(false to "deleteMessages not found")
        }
    }
}
