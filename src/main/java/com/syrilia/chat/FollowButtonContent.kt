/*
 * Draws the inside of a follow button within a RowScope: an icon, a 4dp spacer and a label. Both
 * the icon and the label switch on hasFollowed. The first overload uses fixed white styling and
 * its own sizes. The second also reads isFollowLoading. Because each reads the states' values
 * while composing, changing those values redraws the content.
 */
package com.syrilia.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.FollowButtonContent(hasFollowed: MutableState<Boolean>) {
    Icon(if (hasFollowed.value) Icons.Default.Check else Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
    Spacer(Modifier.width(4.dp))
    Text(if (hasFollowed.value) "已关注" else "关注", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(end = 12.dp))
}

/**
 * While loading, only the icon slot changes. The label still reflects hasFollowed, so it keeps
 * showing the old state until the request updates it.
 */
@Composable
internal fun RowScope.FollowButtonContent(
    isFollowLoading: MutableState<Boolean>,
    hasFollowed: MutableState<Boolean>
) {
    if (isFollowLoading.value) {
        // The spinner is 18dp, the same size as the icon it replaces, so the row keeps its width
        // while loading.
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(
            if (hasFollowed.value) Icons.Default.Check else Icons.Default.Add,
            null,
            Modifier.size(18.dp)
        )
    }
    Spacer(Modifier.width(4.dp))
    Text(if (hasFollowed.value) "已关注" else "关注")
}
