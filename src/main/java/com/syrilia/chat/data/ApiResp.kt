/*
 * Generic envelope around every server reply: status code, message, payload.
 */
package com.syrilia.chat.data

data class ApiResp<T>(
    val code: Int,
    val msg: String,
    val data: T
)
