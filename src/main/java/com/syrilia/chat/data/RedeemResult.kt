/*
 * Result of a successful redemption: the granted rewards, always present, plus a message.
 */
package com.syrilia.chat.data

data class RedeemResult(
    val rewards: RedeemRewards,
    val message: String
)
