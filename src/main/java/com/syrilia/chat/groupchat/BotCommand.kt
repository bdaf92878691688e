package com.syrilia.chat.groupchat

/**
 * Bot 命令模型
 */
data class BotCommand(
    val category: String,
    val command: String,
    val description: String,
    val permission: CommandPermission,
    val insertText: String? = null,  // 快捷指令填入文本
    val hint: String? = null,        // 参数提示
)
