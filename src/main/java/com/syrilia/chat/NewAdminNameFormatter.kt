/*
 * Turns a group member info into display text through displayName, keeping the user cache and IM
 * client so it can serve as a (V2TIMGroupMemberInfo) -> CharSequence.
 */
package com.syrilia.chat

import com.syrilia.chat.data.UserItem
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo

private class NewAdminNameFormatter(
    private val userCache: Map<String, UserItem>,
    private val im: IMClient
) : (V2TIMGroupMemberInfo) -> CharSequence {
    /**
     * Delegates to displayName, passing the member's userID and nickName with both lookups.
     */
    override fun invoke(member: V2TIMGroupMemberInfo): CharSequence =
        displayName(userCache, im, member.userID, member.nickName)
}
