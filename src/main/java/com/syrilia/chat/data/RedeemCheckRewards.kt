/*
 * Check-time rewards: VIP data as an untyped map, points as a nullable count.
 */
package com.syrilia.chat.data

data class RedeemCheckRewards(
    val vip: Map<String, Any>? = null,
    val points: Int? = null
)
