package com.syrilia.chat

// 定义所有可能的屏幕状态
enum class Screen {
    /**
     * Every exhaustive when over Screen must handle any value added here.
     */
    MAIN,
    EDIT_PROFILE, // 👤 编辑资料
    SETTINGS,     // ⚙️ 设置
    VIP_CENTER,   // 👑 VIP 中心
    NOTIFICATION_SETTINGS // 🔔 消息通知设置
}
