/*
 * Reports whether a redeem code is valid, with an optional description and rewards preview.
 */
package com.syrilia.chat.data

data class RedeemCheckResult(
    val valid: Boolean,
    val description: String? = null,
    val rewards: RedeemCheckRewards? = null
)
