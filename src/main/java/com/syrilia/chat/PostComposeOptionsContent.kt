/*
 * Draws the compose page's options block from four caller-held states. Two switch rows cover
 * anonymous posting and showing location, and a tappable row shows the current visibility label
 * and raises the dialog flag. The switch rows get setter objects built over the same states they
 * read, so state and display stay in step. The visibility row never changes the label itself; the
 * dialog that watches the flag does. The class keeps no state of its own, so a new instance over
 * the same states draws the same block.
 */
package com.syrilia.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Publish options: anonymous posting, location and visibility scope. */
internal class PostComposeOptionsContent(
    private val isAnonymous: MutableState<Boolean>,
    private val showLocation: MutableState<Boolean>,
    private val showVisibilityDialog: MutableState<Boolean>,
    private val visibility: MutableState<String>
) {
    /**
     * Every state is read during composition, so a change to any of them recomposes this block.
     * The class only holds the state objects, so the caller owns and keeps their values.
     */
    @Composable
    operator fun invoke() {
        // The column stacks the three rows top to bottom with 20.dp padding on every side. The
        // visibility row cannot use PublishOptionRow, which always ends in a switch bound to a
        // boolean, so it is laid out inline with a chevron and a click handler on the whole row.
        Column(modifier = Modifier.padding(20.dp)) {
            // The row's callback writes the new value straight into isAnonymous, so what the row
            // shows always follows the caller's state.
            PublishOptionRow(
                Icons.Default.PersonOff,
                listOf(Color(0xFFA29BFE), Color(0xFF6C5CE7)),
                "\u533f\u540d\u53d1\u5e03",
                "\u9690\u85cf\u4f60\u7684\u8eab\u4efd\u4fe1\u606f",
                isAnonymous.value,
                SetIsAnonymous(isAnonymous)
            )
            // Each divider adds 15.dp above and below, separating the three rows.
            HorizontalDivider(modifier = Modifier.padding(vertical = 15.dp))
            // Same layout as the anonymous row, with a blue gradient and bound to showLocation.
            // PublishOptionRow makes the whole row toggleable, so tapping the title or subtitle
            // flips the switch too.
            PublishOptionRow(
                Icons.Default.LocationOn,
                listOf(Color(0xFF74B9FF), Color(0xFF0984E3)),
                "\u663e\u793a\u4f4d\u7f6e",
                "\u6dfb\u52a0\u4f60\u7684\u4f4d\u7f6e\u4fe1\u606f",
                showLocation.value,
                SetShowLocation(showLocation)
            )
            // The tap only ever sets showVisibilityDialog to true. Resetting it and choosing a
            // value are left to whoever reads that state.
            HorizontalDivider(modifier = Modifier.padding(vertical = 15.dp))
            // Visibility scope row; tapping opens the visibility dialog
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = OpenVisibilityDialog(showVisibilityDialog)),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The inner row keeps the icon tile and the texts 12.dp apart, while the outer
                // SpaceBetween pushes the chevron to the far right edge.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 40.dp tile with 10.dp corners reuses the anonymous row's two gradient
                    // colors.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(
                                Brush.linearGradient(listOf(Color(0xFFA29BFE), Color(0xFF6C5CE7))),
                                RoundedCornerShape(10.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // With contentDescription null, screen readers skip this icon and rely on
                        // the texts in the row.
                        Icon(
                            Icons.Default.Visibility,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                    // Title above and the current value below, the value in smaller grey text, so
                    // the row reads as a label plus its setting.
                    Column {
                        // A 15.sp semibold title, matching the titles drawn by PublishOptionRow so
                        // all three rows look alike.
                        Text(
                            "\u53ef\u89c1\u8303\u56f4",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The stored visibility value is shown unchanged, so it must already be
                        // display text.
                        Text(
                            visibility.value,
                            color = Color(0xFF999999),
                            fontSize = 12.sp
                        )
                    }
                }
                // The chevron is decorative and has no click handler of its own; the whole outer
                // row takes the tap.
                Icon(
                    Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = Color(0xFFCCCCCC)
                )
            }
        }
    }
}
