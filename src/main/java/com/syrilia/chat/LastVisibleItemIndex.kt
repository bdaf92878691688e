/*
 * Reports the index of the last visibly laid-out item, or null if none.
 */
package com.syrilia.chat

import androidx.compose.foundation.lazy.LazyListState

/**
 * 返回列表中最后一个可见项的索引
 */
private class LastVisibleItemIndex(private val listState: LazyListState) : () -> Int? {
    override fun invoke(): Int? =
        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
}
