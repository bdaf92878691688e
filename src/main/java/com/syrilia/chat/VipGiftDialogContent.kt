/*
 * Renders a VIP gift promotion from a RechargeActivity. It draws a gold strip with a close button,
 * then a gradient header with a crown badge, title, subtitle and optional day count. The body
 * below holds up to three benefits, optional content lines, a checkbox row and a claim button. The
 * titles, texts, icon keys and day count come from the activity, while the colours and fixed
 * labels are set here. The caller owns the noShowTodayChecked state and both callbacks: this code
 * only flips that state and invokes onDismiss or onClaim, and the three private composables at the
 * end each draw one piece of the activity.
 */
package com.syrilia.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrilia.chat.data.RechargeActivity

/**
 * Keeps no state of its own beyond the passed-in MutableState. Reading its value during
 * composition makes the dialog recompose whenever the checkbox row toggles it.
 */
@Composable
internal fun VipGiftDialogContent(
    activity: RechargeActivity,
    noShowTodayChecked: MutableState<Boolean>,
    onClaim: () -> Unit,
    onDismiss: () -> Unit
) {
    // padding(0.dp) adds no inset, so the strip and header reach the column's edges. The outer
    // column stacks its three sections with no gaps between them.
    Column(
        modifier            = Modifier.padding(0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        // ── 右上角关闭按钮 ──────────────────────────────────────────
        Box(
            modifier         = Modifier.fillMaxWidth().background(Color(0xFFFFD700)),
            contentAlignment = Alignment.TopStart
        ) {
            // The Box's TopStart alignment is overridden for this child by align(TopEnd), which
            // pins the button to the right corner, 8.dp in from the edges.
            IconButton(
                onClick  = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
            ) {
                // White on the gold strip that runs into the header's gradient.
                Icon(
                    imageVector        = Icons.Default.Close,
                    contentDescription = "关闭",
                    tint               = Color.White
                )
            }
        }

        // ── 渐变头部 ────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFFFFD700), Color(0xFFFFED4E))
                    )
                )
                .padding(top = 20.dp, bottom = 30.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // 皇冠圆形徽章
                Box(
                    modifier = Modifier
                        .size(90.dp)
                        .background(Color.White.copy(alpha = 0.3f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text("👑", fontSize = 50.sp)
                }

                Spacer(Modifier.height(20.dp))

                // 标题
                Text(
                    text       = activity.title,
                    fontSize   = 26.sp,
                    fontWeight = FontWeight.Bold,
                    color      = Color(0xFF333333)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text     = activity.subtitle,
                    fontSize = 15.sp,
                    color    = Color(0xFF666666)
                )

                // 天数徽章
                if (activity.vip_days > 0) {
                    // The spacer sits inside the condition, so a vip_days of 0 or less drops both
                    // the gap and the badge, and the header ends at the subtitle. For example,
                    // vip_days = 7 shows the badge and 0 shows neither.
                    Spacer(Modifier.height(20.dp))
                    // The Surface supplies the rounded, translucent white card and the 4.dp
                    // shadow. VipDaysBadge only adds the text and its inner padding.
                    Surface(
                        shape          = RoundedCornerShape(15.dp),
                        color          = Color.White.copy(alpha = 0.9f),
                        shadowElevation = 4.dp
                    ) {
                        VipDaysBadge(activity)
                    }
                }
            }
        }

        // ── 主体内容 ────────────────────────────────────────────────
        Column(
            modifier              = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment   = Alignment.CenterHorizontally,
            verticalArrangement   = Arrangement.spacedBy(16.dp)
        ) {

            // ── 三大权益 ────────────────────────────────────────────
            if (activity.benefits.isNotEmpty()) {
                // Every child takes weight(1f), so no space is left for SpaceAround to distribute.
                // The width is split equally among the benefits shown: thirds for three, halves
                // for two.
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment     = Alignment.Top
                ) {
                    // take(3) caps the row at three columns, and any further benefits are not
                    // drawn. A shorter list simply yields fewer columns.
                    activity.benefits.take(3).forEach { benefit ->
                        Column(
                            modifier            = Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            // Maps the benefit's icon key to a Material icon by exact string
                            // match. Any key not listed here falls back to CheckCircle.
                            val icon = when (benefit.icon) {
                                "crown"       -> Icons.Default.Star
                                "heart"       -> Icons.Default.Favorite
                                "users"       -> Icons.Default.Group
                                "file-export" -> Icons.Default.FileDownload
                                "chart-line"  -> Icons.Default.TrendingUp
                                else          -> Icons.Default.CheckCircle
                            }
                            // With contentDescription set to null, screen readers skip the icon
                            // and rely on the benefit text below it.
                            Icon(
                                imageVector        = icon,
                                contentDescription = null,
                                modifier           = Modifier.size(32.dp),
                                tint               = Color(0xFFFFD700)
                            )
                            Spacer(Modifier.height(8.dp))
                            // The text is centred with an 18.sp line height so that longer benefit
                            // texts wrap within their column's share of the width.
                            Text(
                                text      = benefit.text,
                                fontSize  = 13.sp,
                                color     = Color(0xFF666666),
                                textAlign = TextAlign.Center,
                                lineHeight = 18.sp
                            )
                        }
                    }
                }
            }

            // ── 内容列表框 ──────────────────────────────────────────
            if (activity.content.isNotEmpty()) {
                // The card is skipped when content is empty, so it never appears blank, and
                // spacedBy adds no gap for the missing child.
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFFFF9E6)
                ) {
                    ContentLines(activity)
                }
            }

            // ── 今日不再弹出复选框 ──────────────────────────────────
            Row(
                modifier          = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { noShowTodayChecked.value = !noShowTodayChecked.value })
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // The row's click flips the current value, while the checkbox writes the value it
                // is handed, so tapping the label also toggles the same state. This code passes
                // the state to neither callback; the caller reads it itself.
                Checkbox(
                    checked         = noShowTodayChecked.value,
                    onCheckedChange = { noShowTodayChecked.value = it },
                    colors          = CheckboxDefaults.colors(
                        checkedColor = Color(0xFFFFD700)
                    )
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text     = "今日内不再弹出",
                    fontSize = 13.sp,
                    color    = Color(0xFF666666)
                )
            }

            // ── 领取按钮 ────────────────────────────────────────────
            Button(
                onClick  = onClaim,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape    = RoundedCornerShape(26.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // A transparent container and zero content padding let the gradient label cover
                // the whole 52.dp button. The 26.dp corner radius is half that height, so both
                // ends are full semicircles.
                ClaimButtonLabel(activity)
            }
        }
    }
}

/** The VIP day count in the header badge. */
@Composable
private fun VipDaysBadge(activity: RechargeActivity) {
    // The day count is spliced into a fixed suffix, so vip_days = 30 renders as 30 followed by
    // that suffix.
    Text(
        text       = "${activity.vip_days}天VIP会员",
        modifier   = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        fontSize   = 15.sp,
        fontWeight = FontWeight.Bold,
        color      = Color(0xFFFF8C00)
    )
}

/** The activity's content lines, one under another. */
@Composable
private fun ContentLines(activity: RechargeActivity) {
    // The 16.dp padding keeps the lines off the card's rounded edges. spacedBy(6.dp) puts gaps
    // only between lines, not before the first or after the last.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Draws one Text per entry in list order with no cap on the count, so a longer content
        // list makes the dialog taller.
        activity.content.forEach { Text(it, fontSize = 13.sp, color = Color(0xFF666666)) }
    }
}

/** The claim button's face: button_text on a gold gradient. */
@Composable
private fun ClaimButtonLabel(activity: RechargeActivity) {
    // fillMaxSize takes the size the Button fixes (full width, 52.dp high), and the Button's
    // rounded shape clips the gradient at its ends. horizontalGradient runs from gold at the left
    // to orange at the right.
    Box(
        modifier         = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xFFFFD700), Color(0xFFFF8C00)))),
        contentAlignment = Alignment.Center
    ) {
        // The text is white and bold so that it stands out against both ends of the gradient.
        Text(activity.button_text, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
}
