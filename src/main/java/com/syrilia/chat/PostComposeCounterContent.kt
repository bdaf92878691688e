/*
 * Shows a borderless multi-line post field with a right-aligned character count under it. The text
 * lives in the caller's textState, and every edit goes through a PostTextLimiter built from
 * maxLength and that state. Because the field only shows textState.value, the limiter decides
 * which edits appear. The count and its color come from the caller, so the caller must derive
 * charCount from textState to keep the label in step.
 */
package com.syrilia.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Post text field with a character counter below it
@Composable
fun PostComposeCounterContent(
    textState: MutableState<String>,
    maxLength: Int,
    charCount: Int,
    charCountColor: Color
) {
    Column(modifier = Modifier.padding(20.dp)) {
        // remember has no keys, so the limiter keeps the maxLength and textState from the first
        // composition even if later calls pass others.
        OutlinedTextField(
            value = textState.value,
            // The change handler is created once and kept across recompositions
            onValueChange = remember { PostTextLimiter(maxLength, textState) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 150.dp),
            placeholder = { Text("Share your amateur astronomy experience…") },
            maxLines = 10,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            )
        )
        // Arrangement.End pushes the counter to the trailing edge below the field.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // With charCount 42 and maxLength 500 this reads "42 / 500".
            Text(
                text = "$charCount / $maxLength",
                fontSize = 12.sp,
                color = charCountColor
            )
        }
    }
}
