/*
 * Renders the action row under a post: like, favorite, share and report buttons, each drawn by the
 * same icon-over-label helper. The bar keeps no state of its own. The caller supplies the like
 * count and the liked/favorited flags, and must update them after the click callbacks fire, or the
 * icons and colors stay the same. Each callback goes straight to its button's click handler.
 */
package com.syrilia.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The like label is the raw count, so likeCount 12 shows "12". Liked turns the heart red and
 * favorited turns the star gold with a changed label; the other states are grey.
 */
@Composable
fun PostInteractionBar(
    likeCount: Int,
    hasLiked: Boolean,
    hasFavorited: Boolean,
    onLikeClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onShareClick: () -> Unit,
    onReportClick: () -> Unit
) {
    // The outer 8dp vertical padding separates the bar from its neighbours, while the Row's 15dp
    // padding sets the tap area's height.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = Color.White,
        shadowElevation = 1.dp
    ) {
        // SpaceAround gives the four buttons equal gaps, with half a gap at each edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 15.dp)
,
            horizontalArrangement = Arrangement.SpaceAround
        ) {
            // 1. 点赞 (Like)
            DetailActionButton(
                icon = if (hasLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                text = "$likeCount",
                color = if (hasLiked) Color(0xFFFF4757) else Color(0xFF666666),
                onClick = onLikeClick
            )

            // 2. 收藏 (Favorite)
            DetailActionButton(
                icon = if (hasFavorited) Icons.Filled.Star else Icons.Filled.StarBorder,
                text = if (hasFavorited) "已收藏" else "收藏",
                color = if (hasFavorited) Color(0xFFFFC107) else Color(0xFF666666), // 收藏金色
                onClick = onFavoriteClick
            )

            // 3. 分享 (Share)
            DetailActionButton(
                icon = Icons.Filled.Share,
                text = "分享",
                color = Color(0xFF666666),
                onClick = onShareClick
            )

            // 4. 举报 (Report)
            DetailActionButton(
                icon = Icons.Filled.Report,
                text = "举报",
                color = Color(0xFF666666),
                onClick = onReportClick
            )
        }
    }
}

// 辅助 UI 组件：用于详情页的操作按钮 (图标 + 文字)
@Composable
fun DetailActionButton(
    icon: ImageVector,
    text: String,
    color: Color,
    onClick: () -> Unit
) {
    // The clickable is on the whole Column, so tapping either the icon or the label fires onClick.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The content description reuses the label, so the like button is announced as just its
        // number.
        Icon(
            imageVector = icon,
            contentDescription = text,
            modifier = Modifier.size(24.dp),
            tint = color
        )
        Spacer(Modifier.height(5.dp))
        // The label uses the same color as the icon tint, so both switch together when the state
        // changes.
        Text(
            text = text,
            color = color,
            fontSize = 13.sp
        )
    }
}
