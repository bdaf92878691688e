/*
 * Defines the catalogue of group-chat bot commands. Each entry has a category heading, a
 * permission level and, when the command text carries sample arguments, an insert prefix and an
 * example hint. getAllCommands builds the full list, getFilteredCommands narrows it using a
 * caller-supplied admin-or-owner flag, and getCommandsByCategory groups the narrowed list under
 * its headings. The object holds no state, so each call starts again from the full list and edits
 * to an entry reach all three methods. CommandPermission supplies the two levels that the filter
 * compares against.
 */
package com.syrilia.chat.groupchat

/**
 * 机器人命令列表配置
 */
object BotCommands {
    /**
     * 获取所有命令列表
     */
    fun getAllCommands(): List<BotCommand> {
        // The list is rebuilt on every call, and its order is the order used for display, because
        // grouping keeps the order in which entries first appear. Entries of one category sit next
        // to each other, so each heading appears once, in the order listed here. Category strings
        // must match exactly, emoji and spaces included, to land in the same group. "📝 报备管理" and
        // "📝 报备设置" share an emoji but are two separate groups. Where the command text carries
        // sample arguments, such as "设置主持/12-14 玫瑰/14-16蘑菇", insertText holds only the fixed
        // leading part ("设置主持"). insertText is not unique. "新厅设置" appears on two entries and
        // "黑麦 " on three, so it cannot serve as a map key without losing entries. The trailing
        // space in "黑麦 " and "解封 " is part of the value and must be kept when editing. Permissions
        // are set per entry, not per category. "替换主持" is ALL while the other host-management
        // entries are ADMIN_ONLY. Moving an entry between the two values changes which members see
        // it.
        return listOf(
            // ========== 机器人指令 ==========
            BotCommand(
                category = "🤖 机器人指令",
                command = "统计",
                description = "查看今日统计",
                permission = CommandPermission.ALL
            ),
            BotCommand(
                category = "🤖 机器人指令",
                command = "本群详情",
                description = "查看群资料",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "🤖 机器人指令",
                command = "开始运行",
                description = "开启机器人",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "🤖 机器人指令",
                command = "停止运行",
                description = "停止机器人，本群静默",
                permission = CommandPermission.ADMIN_ONLY
            ),
            
            // ========== 🎙️ 主持管理 ==========
            BotCommand(
                category = "🎙️ 主持管理",
                command = "设置主持/12-14 玫瑰/14-16蘑菇",
                description = "设置长期主持排挡",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "设置主持",
                hint = "示例：设置主持/12-14 玫瑰/14-16蘑菇"
            ),
            BotCommand(
                category = "🎙️ 主持管理",
                command = "设置今日主持/12-14 玫瑰/14-16蘑菇",
                description = "仅设置今天的主持",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "设置今日主持",
                hint = "示例：设置今日主持/12-14 玫瑰/14-16蘑菇"
            ),
            BotCommand(
                category = "🎙️ 主持管理",
                command = "清空当日主持",
                description = "清空所有今日主持",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "🎙️ 主持管理",
                command = "清空所有主持",
                description = "清空长期和今日主持",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "🎙️ 主持管理",
                command = "替换主持12-14",
                description = "把该时间段主持替换为发送命令的人",
                permission = CommandPermission.ALL,
                insertText = "替换主持",
                hint = "示例：替换主持12-14"
            ),
            BotCommand(
                category = "🎙️ 主持管理",
                command = "当前主持",
                description = "查看当前时间段主持",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "🎙️ 主持管理",
                command = "今日主持",
                description = "查看全部时间段主持",
                permission = CommandPermission.ADMIN_ONLY
            ),
            
            // ========== 🏛️ 厅设置 ==========
            BotCommand(
                category = "🏛️ 厅设置",
                command = "设置厅112288-青春派对",
                description = "设置厅号和厅名",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "设置厅",
                hint = "示例：设置厅112288-青春派对"
            ),
            BotCommand(
                category = "🏛️ 厅设置",
                command = "新厅设置x1-00-12",
                description = "设置1小时档，00-12为关厅",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "新厅设置",
                hint = "示例：新厅设置x1-00-12"
            ),
            BotCommand(
                category = "🏛️ 厅设置",
                command = "新厅设置x1",
                description = "设置1小时档，全天开厅",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "新厅设置",
                hint = "示例：新厅设置x1"
            ),
            
            // ========== 📋 排麦管理 ==========
            BotCommand(
                category = "📋 排麦管理",
                command = "设置手速模式",
                description = "设置排麦模式为手速模式",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "📋 排麦管理",
                command = "设置任务模式",
                description = "设置排麦模式为任务模式",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "📋 排麦管理",
                command = "设置排麦规则/p-0.1",
                description = "设置排麦关键词和默认金额",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "设置排麦规则",
                hint = "示例：设置排麦规则/p-0.1"
            ),
            BotCommand(
                category = "📋 排麦管理",
                command = "麦序时间40-55-6",
                description = "设置麦序时间和扣排人数",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "麦序时间",
                hint = "示例：麦序时间40-55-6"
            ),
            BotCommand(
                category = "📋 排麦管理",
                command = "开启插队5-5.0",
                description = "开启插队，5分钟窗口，最低5.0",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "开启插队",
                hint = "示例：开启插队5-5.0"
            ),
            BotCommand(
                category = "📋 排麦管理",
                command = "关闭插队",
                description = "关闭插队",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "📋 排麦管理",
                command = "排麦模板",
                description = "查看当前排麦模板",
                permission = CommandPermission.ALL
            ),
            BotCommand(
                category = "📋 排麦管理",
                command = "打开随机字符",
                description = "打开排麦验证+随机字符",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "📋 排麦管理",
                command = "关闭随机字符",
                description = "关闭排麦验证+随机字符",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "📋 排麦管理",
                command = "测试排麦",
                description = "手动触发排麦模板发送，用于测试",
                permission = CommandPermission.ADMIN_ONLY
            ),
            
            // ========== 📝 报备管理 ==========
            BotCommand(
                category = "📝 报备管理",
                command = "排麦成员",
                description = "查看当前时间段排麦详情",
                permission = CommandPermission.ALL
            ),
            BotCommand(
                category = "📝 报备管理",
                command = "报备",
                description = "报备，仅当前主持和排麦成员",
                permission = CommandPermission.ALL
            ),
            BotCommand(
                category = "📝 报备管理",
                command = "查看报备",
                description = "查看当前时间段报备详情",
                permission = CommandPermission.ALL
            ),
            BotCommand(
                category = "📝 报备管理",
                command = "查看今日报备",
                description = "查看今日所有报备记录",
                permission = CommandPermission.ALL
            ),
            
            // ========== 📝 报备设置 ==========
            BotCommand(
                category = "📝 报备设置",
                command = "报备时间15",
                description = "设置报备超时时间（分钟）",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "报备时间",
                hint = "示例：报备时间15"
            ),
            BotCommand(
                category = "📝 报备设置",
                command = "报备人数2",
                description = "设置允许同时报备人数",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "报备人数",
                hint = "示例：报备人数2"
            ),
            BotCommand(
                category = "📝 报备设置",
                command = "报备回厅词/回",
                description = "设置回厅关键词",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "报备回厅词",
                hint = "示例：报备回厅词/回"
            ),
            BotCommand(
                category = "📝 报备设置",
                command = "报备超时/提示词",
                description = "设置超时提示词",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "报备超时",
                hint = "示例：报备超时/提示词"
            ),
            
            // ========== 🎭 黑麦管理 ==========
            BotCommand(
                category = "🎭 黑麦管理",
                command = "黑麦 @用户",
                description = "记录当前排麦黑麦",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "黑麦 ",
                hint = "示例：黑麦 @用户"
            ),
            BotCommand(
                category = "🎭 黑麦管理",
                command = "黑麦 @用户 13",
                description = "记录指定时间段黑麦",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "黑麦 ",
                hint = "示例：黑麦 @用户 13"
            ),
            BotCommand(
                category = "🎭 黑麦管理",
                command = "黑麦 @用户 2026.1.6 13",
                description = "记录指定日期黑麦",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "黑麦 ",
                hint = "示例：黑麦 @用户 2026.1.6 13"
            ),
            BotCommand(
                category = "🎭 黑麦管理",
                command = "开启黑麦禁排",
                description = "开启黑麦禁排",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "🎭 黑麦管理",
                command = "关闭黑麦禁排",
                description = "关闭黑麦禁排",
                permission = CommandPermission.ADMIN_ONLY
            ),
            
            // ========== 🚫 黑名单管理 ==========
            BotCommand(
                category = "🚫 黑名单管理",
                command = "查看黑名单",
                description = "查看当前黑名单用户",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "🚫 黑名单管理",
                command = "解封 @用户",
                description = "手动解封黑名单用户",
                permission = CommandPermission.ADMIN_ONLY,
                insertText = "解封 ",
                hint = "示例：解封 @用户"
            ),
            
            // ========== 📊 导出功能 ==========
            BotCommand(
                category = "📊 导出功能",
                command = "统计排麦日报",
                description = "导出排麦日报数据",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "📊 导出功能",
                command = "统计报备周报",
                description = "导出报备周报数据",
                permission = CommandPermission.ADMIN_ONLY
            ),
            BotCommand(
                category = "📊 导出功能",
                command = "统计排麦月报",
                description = "导出排麦月报数据",
                permission = CommandPermission.ADMIN_ONLY
            ),
            
            // ========== 💬 用户命令 ==========
            BotCommand(
                category = "💬 用户命令",
                command = "p",
                description = "排麦（可加金额，如 p0.1）",
                permission = CommandPermission.ALL
            ),
            BotCommand(
                category = "💬 用户命令",
                command = "插队",
                description = "插队（可加金额，如 插队5.0）",
                permission = CommandPermission.ALL
            ),
            BotCommand(
                category = "💬 用户命令",
                command = "bb",
                description = "报备（可加理由，如 bb有事）",
                permission = CommandPermission.ALL
            ),
            BotCommand(
                category = "💬 用户命令",
                command = "回",
                description = "回厅，使用设置的回厅词",
                permission = CommandPermission.ALL
            ),
            BotCommand(
                category = "💬 用户命令",
                command = "帮助",
                description = "查看帮助",
                permission = CommandPermission.ALL
            )
        )
    }
    
    /**
     * 根据用户权限过滤命令
     * @param isAdminOrOwner 是否是管理员或群主
     * @return 过滤后的命令列表
     */
    fun getFilteredCommands(isAdminOrOwner: Boolean): List<BotCommand> {
        // An admin or owner gets all 46 entries. Anyone else gets only the entries marked ALL,
        // which number 12: "统计", "替换主持12-14", "排麦模板", the four 报备管理 entries and the five 用户命令
        // entries. CommandPermission has only two values, so every entry not marked ALL is
        // ADMIN_ONLY and is hidden from ordinary members. filter keeps the source order, so the
        // grouping that follows still sees entries in catalogue order. The method does not check
        // the caller's role itself and relies entirely on the flag it is given.
        return if (isAdminOrOwner) {
            // 管理员/群主：返回所有命令
            getAllCommands()
        } else {
            // 普通成员：只返回权限为ALL的命令
            getAllCommands().filter { it.permission == CommandPermission.ALL }
        }
    }
    
    /**
     * 按分类分组命令
     */
    fun getCommandsByCategory(isAdminOrOwner: Boolean): Map<String, List<BotCommand>> {
        // Filtering happens before grouping, so a category gets a key only if at least one of its
        // entries passes the filter. Categories that lose every entry are left out of the map
        // entirely rather than mapped to an empty list. Callers should therefore not expect a
        // fixed set of headings; the set depends on the flag.
        val filteredCommands = getFilteredCommands(isAdminOrOwner)
        // Kotlin's groupBy keeps each group's entries in their original order and creates keys in
        // the order they first appear. For a non-admin this yields five keys in this order: "🤖
        // 机器人指令" with 1 entry, "🎙️ 主持管理" with 1, "📋 排麦管理" with 1, "📝 报备管理" with 4, and "💬 用户命令"
        // with 5. For an admin it yields all 10 category keys, from "🤖 机器人指令" through "💬 用户命令". An
        // entry whose category string differs in any character, even an emoji or a space, would
        // open a new key.
        return filteredCommands.groupBy { it.category }
    }
}
