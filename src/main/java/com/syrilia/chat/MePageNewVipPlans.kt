/*
 * Stacks three hardcoded membership plan cards in a padded column, each built by VipPlanItem and
 * wired to its own top-level click lambda. The yearly card sits in a Box so a gradient savings
 * badge overlaps its corner, and selection and highlighting come only from fixed arguments, not
 * state.
 */
package com.syrilia.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 新版「我的」页：会员套餐卡片列 */
@Composable
internal fun MePageNewVipPlans() {
    Column(modifier = Modifier.padding(20.dp)) {
        VipPlanItem("月度VIP", "15", "30天", priceSub = null, isBestValue = false, onClick = MePageNewMonthlyClick)
        Spacer(modifier = Modifier.height(15.dp))
        Box(contentAlignment = Alignment.TopStart) {
            VipPlanItem("年度VIP", "128", "365天", priceSub = null, isBestValue = false, isSelected = true, onClick = MePageNewYearlyClick)
            // Drawn after the card, so it sits on top; offset shifts it without resizing the Box,
            // lifting it 10 dp into the 15 dp gap above.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-20).dp, y = (-10).dp)
                    .background(Brush.linearGradient(listOf(Color(0xFFFF6B6B), Color(0xFFEE5A6F))), RoundedCornerShape(20.dp))
                    .padding(horizontal = 12.dp, vertical = 4.dp)
            ) {
                // Twelve monthly plans at 15 cost 180, and 180 minus the yearly 128 gives 52; this
                // literal does not follow price changes.
                Text("省52元", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.height(15.dp))
        // Only this card sets isBestValue and a non-null priceSub.
        VipPlanItem(
            "永久VIP",
            "388",
            "终身",
            priceSub = "一次购买，终身享受",
            isBestValue = true,
            onClick = MePageNewLifetimeClick
        )
    }
}
