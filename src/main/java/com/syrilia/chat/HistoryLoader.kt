/*
 * Loads older group messages when the emitted visible index nears the end of the reversed list.
 * Each index is checked against a threshold and the loading and has-more flags. A load fetches up
 * to 50 messages before the first entry of msgs and drops ones already present. It then re-sorts
 * the merged list, rebuilds reversedMsgs from it and updates hasMoreHistory. A null index is
 * ignored.
 */
package com.syrilia.chat

import android.util.Log

import androidx.compose.runtime.MutableState

import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.flow.FlowCollector

/**
 * 滚动到接近列表末尾时加载更多历史消息
 */
internal class HistoryLoader(
    private val im: IMClient,
    private val groupId: String,
    private val reversedMsgs: MutableState<List<V2TIMMessage>>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMoreHistory: MutableState<Boolean>,
    private val msgs: MutableState<List<V2TIMMessage>>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        val idx = value ?: return
        val rev = reversedMsgs.value
        // With 40 reversed messages, loading starts at index 37 or later, and a set loadingMore
        // blocks a second overlapping load.
        if (idx >= (rev.size - 3) && !loadingMore.value && hasMoreHistory.value) {
            loadingMore.value = true
            try {
                // 获取最早消息作为分页游标
                val oldestMessage = msgs.value.firstOrNull()
                val more = im.getGroupHistory(groupId, 50, oldestMessage)
                
                if (more.isNotEmpty()) {
                    // 按 msgID 和 seq 去重（读取 seq 异常时忽略）
                    val existingIds = msgs.value.mapNotNull { it.msgID }.toSet()
                    val existingSeqs = msgs.value.mapNotNull { 
                        try { it.seq } catch (e: Exception) { null }
                    }.toSet()
                    
                    val newMessages = more.filter { msg ->
                        val msgId = msg.msgID
                        val msgSeq = try { msg.seq } catch (e: Exception) { null }
                        // 既不在 msgID 集合中，也不在 seq 集合中，才认为是新消息
                        !(msgId != null && msgId in existingIds) && 
                        !(msgSeq != null && msgSeq in existingSeqs)
                    }
                    
                    msgs.value = (newMessages + msgs.value)
                        .sortedWith(ThenBySeq(TimestampComparator()))
                    // reversedMsgs is rebuilt from the newly sorted msgs, so the two lists stay in
                    // step.
                    reversedMsgs.value = msgs.value.reversed()
                    // 如果返回的消息数少于 50 条，说明没有更多了
                    hasMoreHistory.value = more.size >= 50
                } else {
                    // 返回空数组，说明没有更多历史消息
                    hasMoreHistory.value = false
                }
            } catch (e: Exception) {
                // On failure hasMoreHistory keeps its value, so a later scroll can try again.
                Log.e("GroupChatDetail", "加载历史消息失败: ${e.message}")
            } finally {
                loadingMore.value = false
            }
        }
    }
}
