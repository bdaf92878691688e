/*
 * Describes a recharge promotion, where has_activity is the only required field and all other
 * fields default to empty, zero or the display type "recharge".
 */
package com.syrilia.chat.data

data class RechargeActivity(
    val has_activity: Boolean,
    val activity_id: Int = 0,
    val activity_type: String = "",
    val display_type: String = "recharge",
    val title: String = "",
    val subtitle: String = "",
    val banner_url: String = "",
    val content: List<String> = emptyList(),
    val button_text: String = "",
    val button_url: String = "",
    val vip_days: Int = 0,
    val benefits: List<VipBenefit> = emptyList()
)
