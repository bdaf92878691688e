/*
 * Adapts displayName into a function object that passes the captured user cache and IM client
 * along with each uid and nick.
 */
package com.syrilia.chat

import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient

/** 解析显示名 */
internal class DisplayNameResolver(
    private val userCache: Map<String, UserItem>,
    private val im: IMClient,
) : (String?, String?) -> String {
    override fun invoke(uid: String?, nick: String?): String = displayName(userCache, im, uid, nick)
}
