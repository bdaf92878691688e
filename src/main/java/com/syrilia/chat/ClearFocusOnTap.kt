/*
 * Clears keyboard focus on any tap, fitting wherever an (Offset) -> Unit tap callback is expected.
 */
package com.syrilia.chat

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset

/**
 * @file: 点击时清除焦点回调
 * @path: com/syrilia/chat/ClearFocusOnTap.kt
 */
internal class ClearFocusOnTap(
    private val focusManager: FocusManager,
) : (Offset) -> Unit {
    /**
     * The tap position is ignored; every tap clears focus.
     */
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
    }
}
