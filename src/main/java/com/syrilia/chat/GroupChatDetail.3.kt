package com.syrilia.chat

import androidx.compose.runtime.MutableState
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMMessage

// Read and write helpers for the GroupChatDetail screen's compose state holders.

// ===== 语音录音 =====
fun getIsRecording(isRecording: MutableState<Boolean>) = isRecording.value

/**
 * These helpers hold no state of their own. Each one writes straight into the holder the caller
 * passes, so every reader of that holder sees the change.
 */
private fun setIsRecording(isRecording: MutableState<Boolean>, value: Boolean) {
    isRecording.value = value
}

private fun getRecordingDuration(recordingDuration: MutableState<Int>) = recordingDuration.value

fun setRecordingDuration(recordingDuration: MutableState<Int>, value: Int) {
    recordingDuration.value = value
}

/**
 * Reading value from composable code subscribes that scope, so it recomposes when a different ID
 * is set.
 */
fun getPlayingMessageId(playingMessageId: MutableState<String>) = playingMessageId.value

fun setPlayingMessageId(playingMessageId: MutableState<String>, value: String) {
    playingMessageId.value = value
}

private fun getShowVoiceInput(showVoiceInput: MutableState<Boolean>) = showVoiceInput.value

private fun setShowVoiceInput(showVoiceInput: MutableState<Boolean>, value: Boolean) {
    showVoiceInput.value = value
}

// ===== 群信息 =====
private fun getCloudLoading(cloudLoading: MutableState<Boolean>) = cloudLoading.value       // 云端加载中

private fun setCloudLoading(cloudLoading: MutableState<Boolean>, value: Boolean) {
    cloudLoading.value = value
}

fun getGroupInfo(groupInfo: MutableState<V2TIMGroupInfo?>) = groupInfo.value

/**
 * Null is an accepted value and clears the group info, so readers must handle it.
 */
fun setGroupInfo(groupInfo: MutableState<V2TIMGroupInfo?>, value: V2TIMGroupInfo?) {
    groupInfo.value = value
}

private fun getShowMenu(showMenu: MutableState<Boolean>) = showMenu.value

fun setShowMenu(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

private fun getShowClearConfirm(showClearConfirm: MutableState<Boolean>) = showClearConfirm.value   // 清空聊天确认

fun setShowClearConfirm(showClearConfirm: MutableState<Boolean>, value: Boolean) {
    showClearConfirm.value = value
}

private fun getShowManage(showManage: MutableState<Boolean>) = showManage.value           // 群管理弹窗

fun setShowManage(showManage: MutableState<Boolean>, value: Boolean) {
    showManage.value = value
}

private fun getShowQuitConfirm(showQuitConfirm: MutableState<Boolean>) = showQuitConfirm.value   // 退群确认

fun setShowQuitConfirm(showQuitConfirm: MutableState<Boolean>, value: Boolean) {
    showQuitConfirm.value = value
}

private fun getSelectedMessage(selectedMessage: MutableState<V2TIMMessage?>) = selectedMessage.value

/**
 * Passing null clears the selected message, so readers must handle null.
 */
fun setSelectedMessage(selectedMessage: MutableState<V2TIMMessage?>, value: V2TIMMessage?) {
    selectedMessage.value = value
}

private fun getShowMessageMenu(showMessageMenu: MutableState<Boolean>) = showMessageMenu.value

fun setShowMessageMenu(showMessageMenu: MutableState<Boolean>, value: Boolean) {
    showMessageMenu.value = value
}

fun getMyRole(myRole: MutableState<Int>) = myRole.value

fun setMyRole(myRole: MutableState<Int>, value: Int) {
    myRole.value = value
}

fun setIsMuted(isMuted: MutableState<Boolean>, value: Boolean) {
    isMuted.value = value
}

private fun getIsMuted(isMuted: MutableState<Boolean>) = isMuted.value

fun getMuteUntil(muteUntil: MutableState<Long>) = muteUntil.value

fun setMuteUntil(muteUntil: MutableState<Long>, value: Long) {
    muteUntil.value = value
}

// ===== 成员操作菜单 =====
private fun getActionUserId(actionUserId: MutableState<String>) = actionUserId.value            // 操作的成员 ID

fun setActionUserId(actionUserId: MutableState<String>, value: String) {
    actionUserId.value = value
}

private fun getActionTitle(actionTitle: MutableState<String>) = actionTitle.value

fun setActionTitle(actionTitle: MutableState<String>, value: String) {
    actionTitle.value = value
}

private fun getActionAvatar(actionAvatar: MutableState<String>) = actionAvatar.value

fun setActionAvatar(actionAvatar: MutableState<String>, value: String) {
    actionAvatar.value = value
}

private fun getActionErr(actionErr: MutableState<String>) = actionErr.value               // 操作错误信息

fun setActionErr(actionErr: MutableState<String>, value: String) {
    actionErr.value = value
}

private fun getShowUserInfo(showUserInfo: MutableState<String>) = showUserInfo.value

private fun setShowUserInfo(showUserInfo: MutableState<String>, value: String) {
    showUserInfo.value = value
}

fun getRevokedMessages(revokedMessages: MutableState<Map<String, String>>) = revokedMessages.value

/**
 * Only assigning a new map notifies observers. Compose tracks writes to value, not changes inside
 * the map, so pass a fresh map, such as the current one plus a new entry, rather than altering the
 * map already held.
 */
fun setRevokedMessages(revokedMessages: MutableState<Map<String, String>>, value: Map<String, String>) {
    revokedMessages.value = value
}

fun getRevokedSeqs(revokedSeqs: MutableState<Map<Long, String>>) = revokedSeqs.value

/**
 * Same rule as the revoked message map: build a new map for each change, because readers recompose
 * only when value itself is replaced.
 */
fun setRevokedSeqs(revokedSeqs: MutableState<Map<Long, String>>, value: Map<Long, String>) {
    revokedSeqs.value = value
}

// ===== @提及成员对话框 =====
private fun getShowAtMemberDialog(showAtMemberDialog: MutableState<Boolean>) = showAtMemberDialog.value   // 是否显示@成员选择对话框

private fun setShowAtMemberDialog(showAtMemberDialog: MutableState<Boolean>, value: Boolean) {
    showAtMemberDialog.value = value
}

private fun getLastAtPosition(lastAtPosition: MutableState<Int>) = lastAtPosition.value

private fun setLastAtPosition(lastAtPosition: MutableState<Int>, value: Int) {
    lastAtPosition.value = value
}

// ===== 命令候选列表 =====
private fun getShowBotCommandDialog(showBotCommandDialog: MutableState<Boolean>) = showBotCommandDialog.value

private fun setShowBotCommandDialog(showBotCommandDialog: MutableState<Boolean>, value: Boolean) {
    showBotCommandDialog.value = value
}

private fun getLastHashPosition(lastHashPosition: MutableState<Int>) = lastHashPosition.value

private fun setLastHashPosition(lastHashPosition: MutableState<Int>, value: Int) {
    lastHashPosition.value = value
}

private fun getCommandHint(commandHint: MutableState<String>) = commandHint.value           // 命令提示

fun setCommandHint(commandHint: MutableState<String>, value: String) {
    commandHint.value = value
}

// ===== 输入框附加功能 =====
private fun getShowPlusMenu(showPlusMenu: MutableState<Boolean>) = showPlusMenu.value  // + 按钮弹出菜单

private fun setShowPlusMenu(showPlusMenu: MutableState<Boolean>, value: Boolean) {
    showPlusMenu.value = value
}

private fun getSendingImage(sendingImage: MutableState<Boolean>) = sendingImage.value        // 正在发图中

fun setSendingImage(sendingImage: MutableState<Boolean>, value: Boolean) {
    sendingImage.value = value
}

private fun getUploadProgress(uploadProgress: MutableState<Int>) = uploadProgress.value

fun setUploadProgress(uploadProgress: MutableState<Int>, value: Int) {
    uploadProgress.value = value
}

private fun getShowImageViewer(showImageViewer: MutableState<Boolean>) = showImageViewer.value

fun setShowImageViewer(showImageViewer: MutableState<Boolean>, value: Boolean) {
    showImageViewer.value = value
}

private fun getViewingImageUrl(viewingImageUrl: MutableState<String>) = viewingImageUrl.value

fun setViewingImageUrl(viewingImageUrl: MutableState<String>, value: String) {
    viewingImageUrl.value = value
}
