package com.syrilia.chat

/**
 * 新版我的页面
 * 年度会员点击事件（空操作）
 */
internal val MePageNewYearlyClick: () -> Unit = {
}
