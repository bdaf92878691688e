package com.syrilia.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupTipsElem
import com.tencent.imsdk.v2.V2TIMMessage

private fun displayName(
    userCache: Map<String, UserItem>,
    im: IMClient,
    userId: String?
): String {
    val id = userId ?: return "未知用户"
    if (id.isBlank()) return "未知用户"
    // Any ID containing TIM#SYSTEM is shown as the system before any cache lookup, so such an ID
    // is never resolved to a user name.
    if (id == "@TIM#SYSTEM" || id.contains("TIM#SYSTEM")) return "系统"
    val eus = userCache[id]
    val fromBackend = eus?.username
    // A non-null backend username wins even when blank. Only the IM nickname is checked for
    // blankness.
    if (fromBackend != null) return fromBackend
    val p = im.getCachedProfile(id)
    return p?.nickName?.takeIf { it.isNotBlank() } ?: "未知用户"
}

// 缓存里没有该用户名时，先用传入的 nick 兜底，再查 IM 缓存资料
private fun displayNameWithNick(
    userCache: Map<String, UserItem>,
    im: IMClient,
    userId: String?,
    nick: String?
): String {
    val id = userId
    // A null or blank ID cannot be looked up, so only the nick can name the sender.
    if (id.isNullOrBlank()) return nick?.takeIf { it.isNotBlank() } ?: "未知用户"
    if (id == "@TIM#SYSTEM" || id.contains("TIM#SYSTEM")) return "系统"
    val eus = userCache[id]
    val fromBackend = eus?.username
    if (fromBackend != null) return fromBackend
    // A non-blank nick outranks the IM profile but never the backend username.
    nick?.takeIf { it.isNotBlank() }?.let { return it }
    val p = im.getCachedProfile(id)
    return p?.nickName?.takeIf { it.isNotBlank() } ?: "未知用户"
}

private fun extractTipsOpUserId(
    tips: V2TIMGroupTipsElem,
    fallbackSender: String?
): String {
    // The typed opMember field is checked before reflection. A blank ID counts as absent.
    val direct = tips.opMember?.userID?.takeIf { it.isNotBlank() }
    if (!direct.isNullOrBlank()) return direct

    // 按几种可能的方法名反射读取操作者 ID（反射容错）
    val fromMethod = runCatching {
        // Only zero-argument getters are tried, and the first match wins in the order getOpUser,
        // getOpUserID, getOperatorID. A non-String return counts as missing.
        val m = tips.javaClass.methods.firstOrNull { it.name == "getOpUser" && it.parameterTypes.isEmpty() }
            ?: tips.javaClass.methods.firstOrNull { it.name == "getOpUserID" && it.parameterTypes.isEmpty() }
            ?: tips.javaClass.methods.firstOrNull { it.name == "getOperatorID" && it.parameterTypes.isEmpty() }
        (m?.invoke(tips) as? String)
    }.getOrNull()?.takeIf { it.isNotBlank() }
    // runCatching swallows any exception from the lookup or the invoke, so a failed reflection
    // falls through to the sender.
    if (!fromMethod.isNullOrBlank()) return fromMethod

    // With no operator and no sender this returns an empty string, never null.
    return fallbackSender.orEmpty()
}

private fun readToken(token: State<String?>): String? = token.value

private fun readMsgs(msgs: State<List<V2TIMMessage>>): List<V2TIMMessage> = msgs.value

/**
 * Assigning a MutableState notifies Compose, so anything that read the value recomposes.
 */
private fun writeMsgs(msgs: MutableState<List<V2TIMMessage>>, value: List<V2TIMMessage>) {
    msgs.value = value
}

private fun readReversedMsgs(reversedMsgs: State<List<V2TIMMessage>>): List<V2TIMMessage> = reversedMsgs.value

private fun writeReversedMsgs(reversedMsgs: MutableState<List<V2TIMMessage>>, value: List<V2TIMMessage>) {
    reversedMsgs.value = value
}

private fun readLoading(loading: State<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readErr(err: State<String?>): String? = err.value

private fun writeErr(err: MutableState<String?>, value: String?) {
    err.value = value
}

// 加载更多相关
private fun readLoadingMore(loadingMore: State<Boolean>): Boolean = loadingMore.value

private fun writeLoadingMore(loadingMore: MutableState<Boolean>, value: Boolean) {
    loadingMore.value = value
}

private fun readHasMoreHistory(hasMoreHistory: State<Boolean>): Boolean = hasMoreHistory.value

private fun writeHasMoreHistory(hasMoreHistory: MutableState<Boolean>, value: Boolean) {
    hasMoreHistory.value = value
}

// 文本输入相关
private fun readTextFieldValue(textFieldValue: State<TextFieldValue>): TextFieldValue = textFieldValue.value

private fun writeTextFieldValue(textFieldValue: MutableState<TextFieldValue>, value: TextFieldValue) {
    textFieldValue.value = value
}

private fun readAtTokenMap(atTokenMap: State<Map<String, String>>): Map<String, String> = atTokenMap.value

private fun writeAtTokenMap(atTokenMap: MutableState<Map<String, String>>, value: Map<String, String>) {
    atTokenMap.value = value
}

// 搜索相关
private fun readShowSearchDialog(showSearchDialog: State<Boolean>): Boolean = showSearchDialog.value

private fun writeShowSearchDialog(showSearchDialog: MutableState<Boolean>, value: Boolean) {
    showSearchDialog.value = value
}

private fun readSearchKeyword(searchKeyword: State<String>): String = searchKeyword.value

private fun writeSearchKeyword(searchKeyword: MutableState<String>, value: String) {
    searchKeyword.value = value
}

private fun readSearchResults(searchResults: State<List<V2TIMMessage>>): List<V2TIMMessage> = searchResults.value

private fun writeSearchResults(searchResults: MutableState<List<V2TIMMessage>>, value: List<V2TIMMessage>) {
    searchResults.value = value
}

private fun readIsSearching(isSearching: State<Boolean>): Boolean = isSearching.value

private fun writeIsSearching(isSearching: MutableState<Boolean>, value: Boolean) {
    isSearching.value = value
}

private fun readSelectedSearchResultIndex(selectedSearchResultIndex: State<Int>): Int = selectedSearchResultIndex.value

private fun writeSelectedSearchResultIndex(selectedSearchResultIndex: MutableState<Int>, value: Int) {
    selectedSearchResultIndex.value = value
}

// 录音权限相关
private fun readHasRecordPermission(hasRecordPermission: State<Boolean>): Boolean = hasRecordPermission.value

private fun writeHasRecordPermission(hasRecordPermission: MutableState<Boolean>, value: Boolean) {
    hasRecordPermission.value = value
}
