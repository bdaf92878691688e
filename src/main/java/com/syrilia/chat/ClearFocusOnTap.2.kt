package com.syrilia.chat

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset

/** 点击时清除焦点 */
internal class ClearFocusOnTap(
    private val focusManager: FocusManager,
) : (Offset) -> Unit {
    /**
     * The tap position is unused; any tap drops focus.
     */
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
    }
}
