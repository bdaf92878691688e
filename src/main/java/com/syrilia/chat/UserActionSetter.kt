/*
 * Fills the user action panel state with uid, nickname and avatar url and clears actionErr, so an
 * error left from a previous user is not shown.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

/** 设置用户操作面板的用户ID/昵称/头像，并清空错误信息。 */
internal class UserActionSetter(
    private val actionUserId: MutableState<String?>,
    private val actionTitle: MutableState<String?>,
    private val actionAvatar: MutableState<String?>,
    private val actionErr: MutableState<String?>,
) : (String, String, String) -> Unit {
    override fun invoke(uid: String, nickname: String, faceUrl: String) {
        actionUserId.value = uid
        actionTitle.value = nickname
        actionAvatar.value = faceUrl
        actionErr.value = null
    }
}
