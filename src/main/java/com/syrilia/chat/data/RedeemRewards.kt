/*
 * Typed rewards granted or recorded; VIP and points each default to null when absent.
 */
package com.syrilia.chat.data

data class RedeemRewards(
    val vip: VipReward? = null,
    val points: PointsReward? = null
)
