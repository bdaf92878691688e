/*
 * Shows two tabs that read the shared SquareTab state to mark which is selected and, on click,
 * write their own value back to it, so the caller recomposes.
 */
package com.syrilia.chat

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Two tabs, square and market, that switch the selected [SquareTab]. */
@Composable
internal fun SquarePageTabContent(squareTab: MutableState<SquareTab>) {
    val selS = squareTab.value == SquareTab.SQUARE
    // remember keeps one click lambda across recompositions, tied to the first state holder passed
    // in.
    val tapS = remember { { squareTab.value = SquareTab.SQUARE } }
    Tab(
        selected = selS,
        onClick = tapS,
        text = { Text("广场") },
    )
    val selM = squareTab.value == SquareTab.MARKET
    val tapM = remember { { squareTab.value = SquareTab.MARKET } }
    Tab(
        selected = selM,
        onClick = tapM,
        text = { Text("市场") },
    )
}
