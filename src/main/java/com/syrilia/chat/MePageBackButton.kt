/*
 * Draws an icon button with meBackIcon as content that writes Screen.MAIN into the given screen
 * state when tapped.
 */
package com.syrilia.chat

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun MePageBackButton(
  screen: MutableState<Screen>
) {
  // Remembered without keys, so the lambda keeps the first screen state passed in.
  val onMainClick = remember {
    { screen.value = Screen.MAIN }
  }
  IconButton(
    onClick = onMainClick,
    content = meBackIcon
  )
}
