/*
 * Holds one page of redemption history with totals, page size, and a more-pages flag.
 */
package com.syrilia.chat.data

data class RedeemHistoryResp(
    val list: List<RedeemHistoryItem>,
    val total: Int,
    val page: Int,
    val page_size: Int,
    val has_more: Boolean
)
