/*
 * Renders a vertical list of six menu entries separated by dividers, where each tap either
 * switches the shared screen state or sets a flag the caller watches. The class holds no state of
 * its own: it only writes to the four MutableState holders passed in, so the caller must observe
 * them to react.
 */
package com.syrilia.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Each holder is written by a click handler and never read here; the class is called like a
 * composable function through invoke.
 */
internal class HelpSettingsMenu(
    private val screen: MutableState<Screen>,
    private val showRedeemDialog: MutableState<Boolean>,
    private val showSupport: MutableState<Boolean>,
    private val showAgreement: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        it: ColumnScope
    ) {
        Column {
            MeListItem(
                "账号设置",
                { Icon(Icons.Default.ManageAccounts, null) },
                remember { { screen.value = Screen.SETTINGS } },
                "编辑资料、修改密码、更换头像"
            )
            Divider()
            MeListItem(
                "消息通知",
                { Icon(Icons.Default.Notifications, null) },
                remember { OpenNotificationSettings(screen) },
                "通知设置管理"
            )
            Divider()
            MeListItem(
                "兑换中心",
                { Icon(Icons.Default.Redeem, null) },
                remember { { showRedeemDialog.value = true } },
                "输入兑换码获取奖励"
            )
            Divider()
            MeListItem(
                "隐私安全",
                { Icon(Icons.Default.Security, null) },
                { },
                "账号安全、隐私保护"
            )
            Divider()
            MeListItem(
                "联系客服",
                { Icon(Icons.Default.SupportAgent, null) },
                remember { { showSupport.value = true } },
                "在线客服、意见反馈"
            )
            Divider()
            MeListItem(
                "关于我们",
                { Icon(Icons.Default.Info, null) },
                remember { { showAgreement.value = true } },
                "版本信息、用户协议"
            )
        }
    }
}
