/*
 * Wraps a list of FollowUserItem entries; an empty list is allowed.
 */
package com.syrilia.chat.data

data class FollowListResp(val items: List<FollowUserItem>)
