package com.syrilia.chat.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
internal fun LazyItemScope.ScrollablePickerItem(
    items: List<Int>,
    centerIndex: MutableState<Int?>,
    index: Int
) {
    // index must lie within items, or this throws.
    val item = items[index]
    val currentCenterIndex = centerIndex.value
    // No item is bold or highlighted until a center index has been recorded.
    val isSelected = currentCenterIndex != null && index == currentCenterIndex

    // Calculate distance from the center item for alpha (transparency)
    val distanceFromCenter = abs(index - (centerIndex.value ?: -1))

    // Define alpha based on distance from center
    val alpha = when (distanceFromCenter) {
        0 -> 1.0f // Center item: fully visible
        1 -> 0.6f // Items adjacent to center: semi-transparent
        2 -> 0.3f // Items further away: more transparent
        else -> 0.1f // Items far away: very transparent
    }

    val fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
    val itemColor = if (isSelected) PrimaryPurple else Color.Gray // Selected item color

    Text(
        text = item.toString().padStart(2, '0'),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center,
        color = itemColor,
        modifier = Modifier
            .height(32.dp)
            .fillMaxWidth()
            .alpha(alpha) // Apply alpha for a fading effect
            .wrapContentHeight(Alignment.CenterVertically)
    )
}
