/*
 * Builds the pointer-input block for a message. detectTapGestures gets a long-press handler built
 * from the message and pendingDelete, and a tap handler, ImageTapAction, that opens image messages
 * in the shared viewer state.
 */
package com.syrilia.chat

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.tencent.imsdk.v2.V2TIMMessage

class TapGestureBlock(private val m: V2TIMMessage, private val pendingDelete: MutableState<V2TIMMessage?>, private val isImageMessage: Boolean, private val ctx: Context, private val viewingImageUrl: MutableState<String?>, private val showImageViewer: MutableState<Boolean>) : suspend (PointerInputScope) -> Unit {
  override suspend fun invoke(pointerInputScope: PointerInputScope) {
    pointerInputScope.detectTapGestures(
      onLongPress = PendingDeleteLongPress(m, pendingDelete),
      onTap = ImageTapAction(isImageMessage, m, ctx, viewingImageUrl, showImageViewer)
    )
  }

}
