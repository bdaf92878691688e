/*
 * Collects list layout snapshots and finds the visible item nearest the viewport's center, storing
 * its index in centerIndex and passing its value to onItemSelected.
 */
package com.syrilia.chat.components

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableState
import kotlin.math.abs
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollablePickerCenterTracker(
    private val items: List<Int>,
    private val onItemSelected: (Int) -> Unit,
    private val centerIndex: MutableState<Int?>
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(value: LazyListLayoutInfo) {
        // Viewport midpoint, e.g. offsets 0 and 320 give 160.
        val center = (value.viewportStartOffset + value.viewportEndOffset) / 2
        val centerItem = value.visibleItemsInfo.minByOrNull {
            // Distance from the item's own midpoint to the viewport center.
            abs(it.offset + it.size / 2 - center)
        }
        // No visible items, or an index outside items, leaves the state unchanged.
        if (centerItem != null && centerItem.index in items.indices) {
            centerIndex.value = centerItem.index
            onItemSelected(items[centerItem.index])
        }
    }
}
