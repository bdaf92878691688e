/*
 * Builds the column content for a points row, with a star icon and label on the left and the
 * user's point total in large bold text on the right.
 */
package com.syrilia.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Stars
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrilia.chat.data.MeResp

internal fun MePagePointsContent(resp: MeResp): @Composable ColumnScope.() -> Unit = {
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The inner Row groups the icon and label, so SpaceBetween in the outer Row pushes only
        // the number to the far edge.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A null content description leaves the icon decorative, since the label beside it
            // already names the row.
            Icon(Icons.Outlined.Stars, null, tint = Color(0xFFFFD700))
            Spacer(Modifier.width(8.dp))
            Text("当前积分", style = MaterialTheme.typography.bodyLarge)
        }
        // Points are shown with plain toString, so no grouping separators are added; the icon's
        // tint colour is reused here.
        Text(
            resp.points.toString(),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = Color(0xFFFFD700)
        )
    }
}
