/*
 * Holds one VIP benefit as a pair of icon and text strings.
 */
package com.syrilia.chat.data

/**
 * Both fields have defaults, so it can be built without arguments.
 */
data class VipBenefit(
    val icon: String="",
    val text: String=""
)
