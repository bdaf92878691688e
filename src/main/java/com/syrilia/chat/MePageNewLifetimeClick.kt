package com.syrilia.chat

/**
 * 新版我的页面
 * 永久会员点击事件（空操作）
 */
internal val MePageNewLifetimeClick: () -> Unit = {
}
