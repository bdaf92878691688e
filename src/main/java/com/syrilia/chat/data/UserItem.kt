package com.syrilia.chat.data

/**
 * 用户扩展字段
 */
data class UserItem(
    val uuid: Int,
    val uid: String,
    val username: String,
    val avatar_url: String? = null,
    val gender: String? = null,
    val location: String? = null,
    val bio: String? = null,
    val im_user_id: String? = null,
    val vip_level: Int? = 0,
    val vip_expire_at: String? = null,
    val vip_status: Int? = 0,
    val vip_type: String? = null,
    val vip_start_at: String? = null,
    val vip_auto_renew: Boolean? = false,
    val next_renew_at: String? = null,
    val is_vip:Boolean? = false,
    val is_vip_valid:Boolean? = false,
    val days_remaining:Int? =0
)
