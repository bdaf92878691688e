/*
 * Handles a tap on a message. For image messages it picks one URL from the image list, stores it
 * in viewingImageUrl and opens the viewer by setting showImageViewer; if no URL is found it shows
 * a short toast instead.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMMessage

class ImageTapAction(private val isImageMessage: Boolean, private val m: V2TIMMessage, private val ctx: Context, private val viewingImageUrl: MutableState<String?>, private val showImageViewer: MutableState<Boolean>) : (Offset) -> Unit {
    /**
     * The tap offset is not used, and taps on non-image messages do nothing.
     */
    override fun invoke(offset: Offset) {
        // 只有图片消息才能点击查看
        if (isImageMessage) {
            val imageElem = m.imageElem
            // 优先选原图，其次大图，否则取第一张
            val imageList = imageElem?.imageList
            // The original image wins, then the large one, then the first entry; for example, a
            // list of [thumb, large] yields the large URL, and a null element or empty list yields
            // null.
            val imageUrl = (imageList?.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN }
                ?: imageList?.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE }
                ?: imageList?.firstOrNull())?.url

            if (!imageUrl.isNullOrEmpty()) {
                viewingImageUrl.value = imageUrl
                showImageViewer.value = true
            } else {
                Toast.makeText(ctx, "图片URL不可用", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
