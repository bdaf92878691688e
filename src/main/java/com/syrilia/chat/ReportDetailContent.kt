/*
 * Renders the optional free-text part of the report form: a heading, a multi-line input and a
 * length counter, all bound to one shared MutableState string. Typing writes straight into that
 * state, so the same holder passed to the submit classes sees the latest text, and the counter
 * recomposes from it on each change.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns detailText; this class only reads and writes its value, so the text survives
 * while the caller keeps the same holder.
 */
class ReportDetailContent(private val detailText: MutableState<String>) {
    @Composable fun Content() {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text("详细说明（选填）", color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The field is at least 120dp tall and shows up to 6 lines; onValueChange stores every
            // edit as typed, with no trimming or length cut.
            OutlinedTextField(
                value = detailText.value,
                onValueChange = { detailText.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                placeholder = { Text("请描述具体情况，帮助我们更好地处理", color = Color(0xFFAAAAAA)) },
                maxLines = 6,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = PrimaryPurple,
                    unfocusedBorderColor = Color(0xFFE0E0E0)
                )
            )
            // The counter shows the current length against 500 and switches colour at 450
            // characters: a length of 449 stays grey, while 450 and above turns orange.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Counter turns orange as the text nears the 500-character limit
                Text("${detailText.value.length}/500", color = if (detailText.value.length >= 450) Color(0xFFFF9800) else Color(0xFF999999), fontSize = 12.sp)
            }
        }
    }
}
