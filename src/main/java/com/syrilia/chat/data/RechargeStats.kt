package com.syrilia.chat.data

/**
 * 充值统计信息
 */
data class RechargeStats(
    val total_count: Int,
    val total_amount: Double,
    val last_recharge_at: String?,
    val has_recharged: Boolean
)
