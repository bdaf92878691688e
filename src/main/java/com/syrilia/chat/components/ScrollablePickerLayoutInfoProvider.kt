/*
 * Function object that reads listState.layoutInfo anew on every call, returning the current
 * layout.
 */
package com.syrilia.chat.components

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState

internal class ScrollablePickerLayoutInfoProvider(
    private val listState: LazyListState
) : () -> LazyListLayoutInfo {
    override fun invoke(): LazyListLayoutInfo = listState.layoutInfo
}
