/*
 * Records one past redemption; reward details, IP address nullable, and the redemption time kept
 * as a string.
 */
package com.syrilia.chat.data

data class RedeemHistoryItem(
    val id: Long,
    val code: String,
    val reward_type: String,
    val reward_details: RedeemRewards? = null,
    val ip_address: String? = null,
    val redeemed_at: String
)
