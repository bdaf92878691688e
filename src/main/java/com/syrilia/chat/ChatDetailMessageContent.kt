/*
 * Draws the body of one chat message. Image messages show a remote image loaded with Coil, picked
 * from the message's image list. When the list is missing or empty, or the picked entry has no
 * URL, placeholder text is shown instead. Text messages show the bubble string. Any other message
 * shows the same string in the theme's onSurfaceVariant color. isImageMessage is checked first, so
 * the image branch wins when both flags are true, and message is read only in that branch.
 */
package com.syrilia.chat

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMMessage

@Composable
fun ChatDetailMessageContent(
    isImageMessage: Boolean,
    message: V2TIMMessage,
    isTextMessage: Boolean,
    bubble: String,
) {
    if (isImageMessage) {
        // imageElem can be null, and the safe call then makes imageList null, which leads to the
        // plain image placeholder below.
        val imageElem = message.imageElem
        val imageList = imageElem?.imageList
        
        if (imageList != null && imageList.isNotEmpty()) {
            // Prefer the thumbnail (type 1), then the large image (type 2), then whatever comes first.
            val bestImage: V2TIMImageElem.V2TIMImage? =
                imageList.firstOrNull { it.type == 1 }
                    ?: imageList.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE }
                    ?: imageList.firstOrNull()
            
            // A null picked image and a null url both become an empty string, which the next check
            // treats as not yet available.
            val imageUrl: String = bestImage?.url ?: ""
            
            if (imageUrl.isNotEmpty()) {
                // The image is capped at 200dp in each direction, and Fit keeps its aspect ratio
                // inside that box.
                AsyncImage(
                    model = imageUrl,
                    contentDescription = "图片消息",
                    modifier = Modifier
                        .widthIn(max = 200.dp)
                        .heightIn(max = 200.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                // This placeholder is shown when images are listed but the picked one has no URL
                // yet.
                Text(
                    text = "[图片加载中...]",
                    modifier = Modifier.padding(10.dp)
                )
            }
        } else {
            Text(
                text = "[图片]",
                modifier = Modifier.padding(10.dp)
            )
        }
    } else if (isTextMessage) {
        Text(
            text = bubble,
            modifier = Modifier.padding(10.dp)
        )
    } else {
        // This differs from the text branch only in its muted color.
        Text(
            text = bubble,
            modifier = Modifier.padding(10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
