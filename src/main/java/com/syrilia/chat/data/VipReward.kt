package com.syrilia.chat.data

/**
 *VIP奖励
 */
data class VipReward(
    val level: Int,
    val type: String,
    val days: Int,
    val expire_at: String
)
