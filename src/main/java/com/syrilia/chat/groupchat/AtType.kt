package com.syrilia.chat.groupchat

/**
 * @ 提及类型枚举
 *
 * 用于群聊消息中的 @ 功能：
 * - NONE:  无 @
 * - AT_ME: @ 了当前用户
 * - AT_ALL: @ 全体成员
 */
enum class AtType {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes both.
     */
    NONE,
    AT_ME,
    AT_ALL
}
