/*
 * Holds a screen state and draws, when invoked, a text button that writes Screen.MAIN into it, so
 * the back button can be passed around as an object and drawn by calling it.
 */
package com.syrilia.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MePageBackTextButton(
    private val screen: MutableState<Screen>
) {
    @Composable
    operator fun invoke() {
        // Remembered once, so it always writes Screen.MAIN into the first-captured screen state.
        TextButton(
            remember { { screen.value = Screen.MAIN } },
            content = { Text("返回") }
        )
    }
}
