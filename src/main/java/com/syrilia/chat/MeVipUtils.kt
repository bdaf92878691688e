package com.syrilia.chat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Format VIP expiration time in a user-friendly way
 */
fun formatVipExpiredTime(expiredAt: String?): String {
    if (expiredAt.isNullOrBlank()) {
        return "未开通"
    }
    
    // Unparseable input is reported as 未知 rather than thrown.
    return try {
        // Parse the expiration time string (format: "yyyy-MM-dd HH:mm:ss")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Parsed in the device's default time zone.
        val expiryDate = dateFormat.parse(expiredAt)
        
        if (expiryDate != null) {
            val now = Date()
            
            when {
                expiryDate.before(now) -> "已过期"
                else -> "到期时间：${SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(expiryDate)}"
            }
        } else {
            "未知"
        }
    } catch (e: Exception) {
        "未知"
    }
}

/**
 * Get status text from vip status code
 * 1:生效中 0:未开通/过期
 */
fun getVipStatusText(status: Int?): String {
    // Null and any code other than 0 or 1 fall back to 未开通.
    return when (status) {
        1 -> "生效中"
        0 -> "未开通/过期"
        else -> "未开通"
    }
}

/**
 * Get VIP type display text
 * null:普通会员 monthly:月度会员 yearly:年度会员 permanent:永久会员
 */
fun getVipTypeText(type: String?): String {
    // A null type, or the literal string "null", is 普通会员; other types show as given.
    return when (type) {
        null, "null" -> "普通会员"
        "monthly" -> "月度会员"
        "yearly" -> "年度会员"
        "permanent" -> "永久会员"
        else -> type.toString()
    }
}

/**
 * Calculate remaining days from expiration time
 */
fun getVipRemainingDays(expireAt: String?): Int? {
    if (expireAt.isNullOrBlank()) {
        return null
    }
    
    return try {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val expiryDate = dateFormat.parse(expireAt)
        
        if (expiryDate != null) {
            val now = Date()
            val diffInMs = expiryDate.time - now.time
            // Truncates toward zero: 36 hours left gives 1; up to a day past expiry gives 0.
            val days = (diffInMs / (1000 * 60 * 60 * 24)).toInt()
            days
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}
