/*
 * Loads older one-to-one chat history a page at a time as the user scrolls, driven by each emitted
 * last-visible list index. A near-end index fetches up to 50 messages, anchored on the first
 * message in the list. It then merges in only IDs not already present and re-sorts with
 * MessageOrder. The shared loadingMore and hasMoreHistory flags gate later fetches.
 */
package com.syrilia.chat

import android.util.Log

import androidx.compose.runtime.MutableState

import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.flow.FlowCollector

class ChatDetailHistoryCollector(
    private val im: IMClient,
    private val peerId: String,
    private val msgs: MutableState<List<V2TIMMessage>>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMoreHistory: MutableState<Boolean>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        val lastVisibleIndex = value
        // Fetch another page once the visible items come within three of the list's end
        if (lastVisibleIndex != null && lastVisibleIndex >= msgs.value.size - 3 && !loadingMore.value && hasMoreHistory.value) {
            // Set before the suspending fetch so the shared flag blocks another load until finally
            // clears it.
            loadingMore.value = true
            try {
                val oldestMsg = msgs.value.firstOrNull()
                val moreList = im.getC2CHistory(peerId, 50, oldestMsg)
                if (moreList.isNotEmpty()) {
                    val existingIds = msgs.value.mapNotNull { it.msgID }.toSet()
                    val newMessages = moreList.filter { it.msgID !in existingIds }
                    msgs.value = (msgs.value + newMessages).sortedWith(MessageOrder)
                    // A short page, say 30 of 50, means no older history remains.
                    hasMoreHistory.value = moreList.size >= 50
                } else {
                    hasMoreHistory.value = false
                }
            } catch (e: Exception) {
                Log.e("ChatDetail", "加载历史消息失败: ${e.message}")
            } finally {
                loadingMore.value = false
            }
        }
    }
}
