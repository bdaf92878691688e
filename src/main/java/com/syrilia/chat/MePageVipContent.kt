/*
 * Renders the VIP section of a profile page from a single MeResp, as an extension on ColumnScope
 * so it can be placed inside a caller's column. Every value is read from resp.vip_status,
 * vip_level, vip_type and vip_expire_at on each composition, and no state is kept. A status of 1
 * is treated as active and 0 as expired. The day count from getVipRemainingDays sets the card
 * colour, the countdown line and whether a renew button is shown. The layout is a gold-tinted
 * header, an optional status card, and a full-width upgrade or renew button at the bottom.
 */
package com.syrilia.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrilia.chat.data.MeResp

@Composable
internal fun ColumnScope.MePageVipContent(resp: MeResp) {
        // VIP 状态部分
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFFFD700).copy(alpha = 0.3f),
                            MaterialTheme.colorScheme.surface
                        )
                    )
                )
                .padding(20.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Children are centred horizontally here, while the Box's TopStart alignment only
            // places this full-width column.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // VIP 图标
                Icon(
                    painter = painterResource(id = R.drawable.ic_vip),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = Color(0xFFFFD700) // 金色，符合 VIP 风格
                )

                Spacer(modifier = Modifier.height(12.dp))

                // VIP 类型
                val vip_type = if (resp.vip_status == 1) getVipTypeText(resp.vip_type) else "普通会员"
                // Only status 1 gets the type name from getVipTypeText and a red title. Any other
                // status value, including unexpected ones, falls back to the fixed ordinary-member
                // label with Color.Unspecified, which leaves the colour to the text style and the
                // surrounding content colour.
                Text(
                    text = vip_type,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = if (resp.vip_status == 1) Color(0xFFFF0000) else Color.Unspecified
                )

                // VIP 等级
                if (resp.vip_status == 1) {
                    // The level line appears only for status 1, while the card below is gated on
                    // level rather than status.
                    Text(
                        text = "VIP ${resp.vip_level}",
                        style = MaterialTheme.typography.titleMedium,
                        color = Color(0xFFFFD700) // 金色
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // VIP 状态卡片
                if ((resp.vip_level ?: 0) > 0) {
                    // The card is gated on vip_level, with null counted as 0, not on status, so an
                    // expired member whose level is still above 0 still sees it. remainingDays may
                    // be null, and each use below handles that case on its own.
                    val remainingDays = getVipRemainingDays(resp.vip_expire_at)
                    // Status 0 is red, and any other status is orange or green. Because ?: binds
                    // tighter than <, the test reads (remainingDays ?: 0) < 7, so null counts as 0
                    // and gives orange. For example, 5 days gives orange and 10 days gives green.
                    val statusColor = when (resp.vip_status) {
                        0 -> Color.Red // 已过期
                        else -> {
                            if (remainingDays ?: 0 < 7) Color(0xFFFFA500) else Color(0xFF4CAF50)
                        }
                    }
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.elevatedCardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                    ) {
                        // Icon and label depend only on whether the status is 0 or anything else,
                        // which matches the colour choice above.
                        val icon = if (resp.vip_status == 0) Icons.Default.Error else Icons.Default.CheckCircle
                        val status = if (resp.vip_status == 0) "已过期" else "生效中"

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                tint = statusColor
                            )
                            // This Spacer has no content, so its 4dp width comes from the end
                            // padding alone.
                            Spacer(modifier = Modifier.padding(end = 4.dp))
                            // This column and the weighted spacer after it both use weight 1f, so
                            // they split the width left after the icon and button equally.
                            Column(
                                modifier = Modifier
                                    .padding(12.dp)
                                    .weight(1f),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = status,
                                    style = MaterialTheme.typography.titleMedium,
                                    color = statusColor,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "有效期至: ${resp.vip_expire_at}",
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // For status 0 the count is negated, so a value of -3 reads as 3
                                // days past expiry. With a null count, or a status other than 0 or
                                // 1, no day line is drawn.
                                if (resp.vip_status == 0 && remainingDays != null) {
                                    Text(
                                        text = "已过期${-remainingDays} 天",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color.Red
                                    )
                                } else if (resp.vip_status == 1 && remainingDays != null) {
                                    // The countdown turns dark orange below 7 days (6 days does)
                                    // and uses onSurface otherwise.
                                    Text(
                                        text = "$remainingDays 天后到期",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (remainingDays < 7) Color(0xFFFF8C00) else MaterialTheme.colorScheme.onSurface
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.weight(1f))
                            // Null again counts as 0, so the renew button shows for an unknown
                            // count, any negative count and anything under 30. A count of 45 hides
                            // it, together with its trailing 8dp spacer.
                            if(remainingDays ?: 0 < 30) {
                                Button(
                                    onClick = { },
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E90FF)),
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    Text("续费", color = Color.White)
                                }
                                Spacer(modifier = Modifier.padding(end = 8.dp))
                            }
                        }
                    }
                }

                // This gap comes before the bottom button, which is drawn regardless of status or
                // level.
                Spacer(modifier = Modifier.height(16.dp))

                // VIP 升级按钮
                Button(
                    onClick = { },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFD700), // 金色
                        contentColor = Color.White
                    )
                ) {
                    // Icon size and gap come from ButtonDefaults, so the arrow lines up with
                    // standard Material button content.
                    Icon(
                        imageVector = Icons.Default.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(ButtonDefaults.IconSize)
                    )
                    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
                    // Status 1 shows the renew-membership label, and every other status shows the
                    // upgrade-membership label.
                    Text(
                        text = if (resp.vip_status == 1) "续费会员" else "升级会员",
                        fontSize = 14.sp
                    )
                }
            }
        }
}
