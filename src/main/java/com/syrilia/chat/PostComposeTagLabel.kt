/*
 * Draws one removable tag chip: a row holding the tag text and a small close icon, both tinted
 * PrimaryPurple. The chip holds no state of its own; tapping the icon invokes a RemoveTag built
 * from the shared tags list state and this chip's tag. Callers show the chip by constructing it
 * and then calling the instance from inside a composable.
 */
package com.syrilia.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PostComposeTagLabel(
    private val tag: String,
    private val tags: MutableState<List<String>>
) {
    /**
     * As a composable operator invoke, the instance is called like a function, for example
     * PostComposeTagLabel(tag, tags)(), and must be called from composition.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "#$tag",
                color = PrimaryPurple,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The remove action is only rebuilt when the tag changes
            val removeTag = remember(tag) { RemoveTag(tags = tags, tag = tag) }
            // The icon is passed to clickable, so each tap on this 16dp icon runs the remembered
            // remove action.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "删除",
                modifier = Modifier
                    .size(16.dp)
                    .clickable(onClick = removeTag),
                tint = PrimaryPurple
            )
        }
    }
}
