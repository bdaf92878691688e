package com.syrilia.chat.groupchat

/**
 * 命令权限类型
 */
enum class CommandPermission {
    /**
     * Shown to every member, admin or not.
     */
    ALL,        // 所有用户
    /**
     * Dropped from member lists by getFilteredCommands.
     */
    ADMIN_ONLY  // 仅管理员/群主
}
