/*
 * Gives the index of the last visible list item, or null when nothing is laid out.
 */
package com.syrilia.chat

import androidx.compose.foundation.lazy.LazyListState

class LastVisibleIndexProvider(
    private val listState: LazyListState
) : () -> Int? {
    override fun invoke(): Int? = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
}
