/*
 * Renders chat search results as tappable cards in a lazy list and, on a tap, scrolls the chat
 * history to the matching message. The class is itself a function over LazyListScope, so it can be
 * passed directly as LazyColumn content, and it reads searchResults each time it runs. A tap
 * stores the index in selectedSearchResultIndex, finds the message by msgID in reversedMsgs, and
 * scrolls listState in a coroutine on scope. Whether or not the message is found, the search
 * dialog closes by clearing showSearchDialog.
 */
package com.syrilia.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tencent.imsdk.v2.V2TIMMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SearchResultsContent(
    private val searchResults: MutableState<List<V2TIMMessage>>,
    private val scope: CoroutineScope,
    private val selectedSearchResultIndex: MutableState<Int>,
    private val listState: LazyListState,
    private val ctx: Context,
    private val reversedMsgs: MutableState<List<V2TIMMessage>>,
    private val showSearchDialog: MutableState<Boolean>
) : (LazyListScope) -> Unit {
  override fun invoke(lazyColumn: LazyListScope) {
    lazyColumn.items(searchResults.value.size) { index ->
      val msg = searchResults.value[index]
      // Messages without a text element show a fixed placeholder label instead.
      val text = msg.textElem?.text ?: "[非文本消息]"
      // Uses the nickname first, then the sender ID, then a fixed fallback label.
      val sender = msg.nickName ?: msg.sender ?: "未知"
      // Date expects milliseconds, so the timestamp is multiplied by 1000. A new formatter is
      // built for each item.
      val time = SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE).format(Date(msg.timestamp * 1000L))
      Card(
              modifier =
                      Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
                        // The index is recorded before the lookup, so it stays set even when the
                        // message is missing from the list.
                        selectedSearchResultIndex.value = index
                        scope.launch {
                          // The list renders reversedMsgs directly, so its index is the lazy index. A
                          // result outside the loaded history only shows a toast.
                          val lazyIdx = reversedMsgs.value.indexOfFirst { it.msgID == msg.msgID }
                          if (lazyIdx == -1) {
                            Toast.makeText(ctx, "消息不在当前列表中", Toast.LENGTH_SHORT).show()
                            showSearchDialog.value = false
                            return@launch
                          }
                          // The target offset is half the item's height minus this value. For
                          // example, an item 200 px tall gives 100 - 330 = -230 px.
                          val extraOffset = 330f
                          val itemInfo =
                                  listState.layoutInfo.visibleItemsInfo.find { it.index == lazyIdx }
                          listState.animateScrollToItem(
                                  lazyIdx,
                                  if (itemInfo != null) {
                                    (itemInfo.size / 2) - extraOffset.toInt()
                                  } else {
                                    // When the item is off screen, its size is unknown, so offset
                                    // 0 puts it at the list's start.
                                    0
                                  }
                          )
                          // animateScrollToItem suspends until the animation finishes, so the
                          // dialog closes only after the scroll.
                          showSearchDialog.value = false
                        }
                      }
      ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
          // SpaceBetween pins the sender to the left edge and the time to the right edge.
          Row(
                  modifier = Modifier.fillMaxWidth(),
                  horizontalArrangement = Arrangement.SpaceBetween,
                  verticalAlignment = Alignment.Top
          ) {
            Text(
                    sender,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
            )
            Text(
                    time,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
            )
          }
          Spacer(modifier = Modifier.height(4.dp))
          // Long message text is cut to two lines and ends with an ellipsis.
          Text(
                  text,
                  overflow = TextOverflow.Ellipsis,
                  maxLines = 2,
                  style = MaterialTheme.typography.bodyMedium
          )
        }
      }
    }
  }
}
