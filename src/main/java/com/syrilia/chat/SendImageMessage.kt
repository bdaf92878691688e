/*
 * Sends one image to a peer through IMClient, passing uploadProgress to the send via
 * UploadProgressCallback, then merges the returned message into the shared list and shows a toast
 * for the outcome. Errors from the send are caught, logged and shown as a toast, not rethrown.
 */
package com.syrilia.chat

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syrilia.chat.im.IMClient
import com.tencent.imsdk.v2.V2TIMMessage

suspend fun sendImageMessage(
    im: IMClient,
    peerId: String,
    imagePath: String,
    ctx: Context,
    uploadProgress: MutableState<Int>,
    msgs: MutableState<List<V2TIMMessage>>,
    sendingImage: MutableState<Boolean>,
) {
    try {
        val r = im.sendC2CImage(peerId, imagePath, UploadProgressCallback(uploadProgress))
        // A null first element means the send failed, and the second element then carries the
        // error text shown in the toast.
        if (r.first != null) {
            val sentMsg = r.first!!
            Log.d("ChatDetail", "图片消息发送成功，msgID: ${sentMsg.msgID}")
            Log.d("ChatDetail", "elemType: ${sentMsg.elemType}")
            Log.d("ChatDetail", "imageElem: ${sentMsg.imageElem}")

            val imageList = sentMsg.imageElem?.imageList
            Log.d("ChatDetail", "imageList size: ${imageList?.size}")

            sentMsg.imageElem?.imageList?.forEachIndexed { index, img ->
                Log.d("ChatDetail", "Image $index - type: ${img.type}, url: ${img.url}, width: ${img.width}, height: ${img.height}")
            }

            // 按 msgID 去重，再按时间从远到近排序
            val newMsgList = (msgs.value + listOf(sentMsg)).distinctBy { it.msgID ?: it.timestamp.toString() }.sortedWith(MessageOrder)
            // The whole list is replaced in one assignment. A message without a msgID is keyed by
            // its timestamp, so two such messages with equal timestamps keep only the first.
            msgs.value = newMsgList.toMutableList()
            Log.d("ChatDetail", "图片消息已添加，当前消息数: ${msgs.value.size}, 最后一条是自己发的: ${newMsgList.lastOrNull()?.isSelf}")

            Toast.makeText(ctx, "图片发送成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ctx, "图片发送失败: ${r.second}", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Log.e("ChatDetail", "图片发送异常", e)
        Toast.makeText(ctx, "图片发送异常: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // This runs after success, failure or exception alike, clearing the sending flag and
        // setting progress back to 0.
        sendingImage.value = false
        uploadProgress.value = 0
    }
}
