/*
 * Fills the recharge-activity button with a diagonal gradient from AccentOrange to AccentRed. It
 * centres a row holding the Redeem icon and the activity's button text in bold 17sp type.
 */
package com.syrilia.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrilia.chat.data.RechargeActivity

@Composable
private fun RechargeActivityButtonContent(activity: RechargeActivity) {
    // fillMaxSize takes the whole area the caller gives the button, so the gradient covers all of
    // it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(AccentOrange, AccentRed)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null content description, accessibility services skip the icon and read only
            // the text beside it.
            Icon(Icons.Default.Redeem, null, Modifier.size(22.dp))
            // No colour is set here, so the text and the icon take the surrounding content colour.
            Text(
                activity.button_text,
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp
            )
        }
    }
}
