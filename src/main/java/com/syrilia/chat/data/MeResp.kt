/*
 * Holds one user's profile, VIP subscription details and points balance as an immutable data class
 * with no behavior.
 */
package com.syrilia.chat.data

/**
 * Only uuid, uid, username, gender and im_user_id lack defaults; vip_level and points default to 0
 * yet accept null, and every other field defaults to null.
 */
data class MeResp(
    val uuid: Int,
    val uid: String,
    val phone: String? = null,
    val email: String? = null,
    val username: String,
    val avatar_url: String? = null,
    val gender: String,
    val birthday: String? = null,
    val bio: String? = null,
    val location: String? = null,
    val im_user_id: String,
    val vip_level: Int? = 0,
    val vip_type: String? = null,
    val vip_status: Int? = null,
    val vip_start_at: String? = null,
    val vip_expire_at: String? = null,
    val vip_auto_renew: Int? = null,
    val last_renew_at: String? = null,
    val next_renew_at: String? = null,
    val vip_payment_method: String? = null,
    val vip_order_id: String? = null,
    val vip_total_amount: String? = null,
    val points: Int? = 0,
)
