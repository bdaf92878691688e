/*
 * Draws the Me page's profile header from one MeResp: a round avatar, then name, id and status
 * badges, then a settings button, laid out in one row over a vertical gradient. Every visual
 * choice is computed from the response while composing, so nothing here holds state except the
 * screen switch. VIP status is read in several places through the same rule: a null vip_level
 * counts as 0, and only a level above 0 shows VIP elements. The only outward effect is writing
 * Screen.SETTINGS into the caller's MutableState, which the caller's navigation reads.
 */
package com.syrilia.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.syrilia.chat.data.MeResp

/**
 * Header card for the Me page. The settings button switches state to Screen.SETTINGS.
 */
@Composable
internal fun ColumnScope.MePageCardContent(
    resp: MeResp,
    state: MutableState<Screen>
) {
    // The gradient runs from a faint primary-container tint at the top into the surface colour,
    // and the 20dp padding applies inside that background to the whole row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f),
                        MaterialTheme.colorScheme.surface
                    )
                )
            )
            .padding(20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 80dp circle gets a 3dp ring whose colour follows the VIP rule: vip_level 2 gives
            // the VIP highlight colour, while null or 0 gives the faded outline colour.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                    .border(
                        3.dp,
                        if ((resp.vip_level ?: 0) > 0) Color(0xFFFFD700)
                        else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // An avatar_url that is null or empty both fall to the Person icon, so AsyncImage
                // is never given a blank model.
                if (resp.avatar_url?.isNotEmpty() == true) {
                    AsyncImage(
                        model = resp.avatar_url,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                    )
                } else {
                    Icon(
                        Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // The info column below takes weight 1f, so it fills whatever width the avatar and the
            // settings button leave and pushes the button to the far end.
            Spacer(Modifier.width(16.dp))
            // 用户信息
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = resp.username,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    // Same VIP test as the avatar ring, so the badge and the coloured ring always
                    // appear together.
                    if ((resp.vip_level ?: 0) > 0) {
                        Spacer(Modifier.width(8.dp))
                        Badge(
                            containerColor = Color(0xFFFFD700),
                            contentColor = Color.White
                        ) {
                            // Shows the raw level, so vip_level 3 reads as VIP3.
                            Text("VIP${resp.vip_level}")
                        }
                    }
                }

                Spacer(Modifier.height(4.dp))
                Text(
                    text = "ID: ${resp.uuid}",
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                    color = MaterialTheme.colorScheme.primary
                )
                // Equality against one hard-coded uid decides whether the extra badge is drawn; no
                // field of MeResp other than uid is consulted.
                if (resp.uid == "u_LdK9uK57Lm4zOXC1") { // 管理员账号
                    Spacer(Modifier.width(4.dp))
                    // 管理员标签
                    Badge(
                        containerColor = Color(0xFF21F32B), // 绿色
                        contentColor = Color.White
                    ) {
                        Text("管理员")
                    }
                }
                // Expiry details are shown only for a VIP level above 0, whatever vip_status says.
                if ((resp.vip_level ?: 0) > 0) {
                    Spacer(Modifier.height(2.dp))
                    // 显示VIP到期时间
                    val vipDays = getVipRemainingDays(resp.vip_expire_at)
                    // Colour choice: any nonzero vip_status with fewer than 7 days left, or with
                    // an unknown day count (null counts as 0), gives the warning colour; 7 or more
                    // days gives the VIP highlight colour; vip_status 0 gives red regardless of
                    // days.
                    val expireTextColor = when {
                        resp.vip_status != 0 -> {
                            if ((vipDays ?: 0) < 7) Color(0xFFFFA500)
                            else Color(0xFFFFD700)
                        }

                        else -> Color.Red
                    }
                    // The expiry line is always drawn inside this VIP block, even when the day
                    // count is unknown.
                    Text(
                        text = formatVipExpiredTime(resp.vip_expire_at),
                        style = MaterialTheme.typography.bodySmall,
                        color = expireTextColor
                    )

                    // 显示剩余天数
                    if (vipDays != null && vipDays > 0) {
                        // Hidden when the count is null, 0 or negative, so an expired membership
                        // shows only the expiry line; 12 would read as 剩余 12 天.
                        Text(
                            text = "剩余 $vipDays 天",
                            style = MaterialTheme.typography.bodySmall,
                            color = expireTextColor
                        )
                    }
                }
            }
            // remember keeps one lambda across recompositions, and it captures the state passed on
            // first composition; a different MutableState passed later would not be the one
            // written.
            IconButton(
                onClick = remember { { state.value = Screen.SETTINGS } }
            ) {
                Icon(Icons.Default.Settings, contentDescription = "设置")
            }
        }
    }
}
