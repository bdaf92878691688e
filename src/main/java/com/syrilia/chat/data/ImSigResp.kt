/*
 * Immutable record grouping sdkAppId, userID, userSig and an integer expire value.
 */
package com.syrilia.chat.data

data class ImSigResp(
    val sdkAppId: Int,
    val userID: String,
    val userSig: String,
    val expire: Int
)
