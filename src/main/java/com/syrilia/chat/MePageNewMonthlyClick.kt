package com.syrilia.chat

/**
 * 新版我的页面
 * 月度会员点击事件（空操作）
 */
internal val MePageNewMonthlyClick: () -> Unit = {
}
