package com.syrilia.chat.im

/** An IM user's profile as the SDK returns it. */
data class ImUserProfile(val userId: String, val nickName: String?, val faceUrl: String?)

/** A group member: role 200 member, 300 admin, 400 owner; muteUntil and joinTime in epoch seconds. */
data class GroupMember(
    val userId: String,
    val nickName: String?,
    val faceUrl: String?,
    val role: Int,
    val muteUntil: Long,
    val nameCard: String? = null,
    val joinTime: Long = 0,
)

/** The message shown when adding a friend fails. */
fun getFriendlyErrorMessage(code: Int, desc: String?): String = "添加好友失败：${desc ?: "未知错误"}（$code）"

/** The message shown when deleting a friend fails. */
fun getDeleteFriendErrorMessage(code: Int, desc: String?): String = "删除好友失败：${desc ?: "未知错误"}（$code）"
