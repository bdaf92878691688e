/*
 * Sends one image to a group through IMClient and streams upload percentages into uploadProgress.
 * When a message comes back, it is merged into the shared msgs state, deduplicated, re-sorted and
 * mirrored into reversedMsgs, and then the list scrolls to item 0. A null result or an exception
 * is reported with a toast. In every outcome the finally block clears sendingImage and resets
 * progress to 0, so the caller's UI leaves its sending state.
 */
package com.syrilia.chat

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.syrilia.chat.groupchat.seqOrZero
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal class ImagePickerSendTask(
    private val im: IMClient,
    private val groupId: String,
    private val imagePath: String,
    private val listState: LazyListState,
    private val ctx: Context,
    private val uploadProgress: MutableState<Int>,
    private val msgs: MutableState<List<V2TIMMessage>>,
    private val reversedMsgs: MutableState<List<V2TIMMessage>>,
    private val sendingImage: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // sendGroupImage returns a message-or-error pair, and a null message counts as
            // failure, with error shown in the toast.
            val (sentMsg, error) = im.sendGroupImage(groupId, imagePath) { progress ->
                uploadProgress.value = progress
            }
            
            if (sentMsg != null) {
                // 立即添加到消息列表
                Log.d("GroupChat", "图片消息发送成功，msgID: ${sentMsg.msgID}")
                Log.d("GroupChat", "elemType: ${sentMsg.elemType}")
                Log.d("GroupChat", "imageElem: ${sentMsg.imageElem}")
                Log.d("GroupChat", "imageList size: ${sentMsg.imageElem?.imageList?.size}")
                sentMsg.imageElem?.imageList?.forEachIndexed { index, img ->
                    Log.d("GroupChat", "Image $index - type: ${img.type}, url: ${img.url}, width: ${img.width}, height: ${img.height}")
                }
                
                // 将消息放入当前列表，然后统一处理
                val allMsgs = listOf(sentMsg) + msgs.value
                // distinctBy keeps the first occurrence, and sentMsg is placed first, so it
                // replaces any copy already in msgs with the same key. Messages without a msgID
                // are keyed by timestamp and seq, for example "5_3" for timestamp 5 and seq 3.
                val uniqueMsgs = allMsgs.distinctBy { it.msgID ?: "${it.timestamp}_${it.seqOrZero()}" }
                // Equal timestamps are ordered by seq, so sentMsg follows older same-second
                // entries. The result runs oldest first.
                val sortedMsgs = uniqueMsgs.sortedWith(ThenBySeq(TimestampComparator()))
                // reversedMsgs is rebuilt from this list right away, so after this step both
                // states hold the same messages in opposite order.
                msgs.value = sortedMsgs.toMutableList()
                // 同时更新 reversedMsgs
                reversedMsgs.value = msgs.value.reversed()
                
                Log.d("GroupChat", "图片消息已添加到列表")
                Log.d("GroupChat", "当前消息数: ${msgs.value.size}")
                Log.d("GroupChat", "reversedMsgs 消息数: ${reversedMsgs.value.size}")
                Log.d("GroupChat", "最新一条消息 msgID: ${msgs.value.firstOrNull()?.msgID}")
                Log.d("GroupChat", "最新一条消息类型: ${msgs.value.firstOrNull()?.elemType}")
                Log.d("GroupChat", "reversedMsgs[0] msgID: ${reversedMsgs.value.firstOrNull()?.msgID}")
                Log.d("GroupChat", "reversedMsgs[0] 类型: ${reversedMsgs.value.firstOrNull()?.elemType}")
                
                // 滚动到最新消息
                delay(200)
                if (msgs.value.isNotEmpty()) {
                    listState.animateScrollToItem(0)
                    Log.d("GroupChat", "已滚动到最新消息")
                }
                
                Toast.makeText(ctx, "图片发送成功", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(ctx, "图片发送失败: $error", Toast.LENGTH_SHORT).show()
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being caught below as an
            // error toast; the finally block still runs on cancel.
            throw e
        } catch (e: Exception) {
            Log.e("GroupChat", "图片发送异常", e)
            Toast.makeText(ctx, "图片发送异常: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            sendingImage.value = false
            uploadProgress.value = 0
        }
    }
}
