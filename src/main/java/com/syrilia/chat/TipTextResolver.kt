/*
 * Wraps displayName as a (String) -> String so group tips text can turn a user id into a display
 * name.
 */
package com.syrilia.chat

import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient

/**
 * 群 Tips 文案内某个 userId → 显示名。
 */
internal class TipTextResolver(
    private val userCache: Map<String, UserItem>,
    private val im: IMClient,
) : (String) -> String {
    override fun invoke(uid: String): String = displayName(userCache, im, uid)
}
