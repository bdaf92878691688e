/*
 * Shows a dialog for picking a date with three snapping wheel columns for year, month and day. The
 * dialog keeps the chosen year, month and day in three remembered states. Each column's setter
 * action wraps one of those states, and the confirm button's action is built from all three
 * together with onConfirm and onDismiss. The length of the day column follows the selected month
 * and leap year. When that length changes, the day state goes to clampSelectedDay and the day
 * column's key changes so it scrolls again.
 */
package com.syrilia.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal rather than private, so other files in the module can use it, while the other two
 * colors stay private to this file.
 */
internal val PrimaryPurple = Color(0xFF667EEA)
private val SecondaryPurple = Color(0xFF764BA2)
private val LightPurple = Color(0xFFF5F7FF)

@Composable
fun ScrollableDatePickerDialog(
    initialYear: Int = 2002,
    initialMonth: Int = 11,
    initialDay: Int = 11,
    onDismiss: () -> Unit,
    onConfirm: (Int, Int, Int) -> Unit
) {
    // Remembered without keys, so these states take the initial arguments only on first
    // composition; later changes to initialYear, initialMonth or initialDay do not reset them.
    val selectedYear = remember { mutableStateOf(initialYear) }
    val selectedMonth = remember { mutableStateOf(initialMonth) }
    val selectedDay = remember { mutableStateOf(initialDay) }

    // Both a tap outside the dialog and the dismiss button call onDismiss; only the confirm button
    // is given the selected states.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = ScrollableDatePickerConfirmAction(onConfirm, onDismiss, selectedYear, selectedMonth, selectedDay)
            ) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = { Text("选择日期") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Zero-pads month and day to two digits, so year 2002, month 3 and day 7 read
                // "2002-03-07".
                Text(
                    text = "${selectedYear.value}-${selectedMonth.value.toString().padStart(2, '0')}-${selectedDay.value.toString().padStart(2, '0')}",
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                    color = PrimaryPurple,
                    modifier = Modifier.padding(vertical = 16.dp)
                )

                HorizontalDivider()

                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Year Column (1950 ~ 2100)
                    val yearsList = (1950..2100).toList()
                    // Each year's index is its offset from 1950, so 2002 gives 52; a year outside
                    // 1950..2100 gives -1.
                    val yearIndex = (1950..2100).toList().indexOf(initialYear)
                    // The year and month columns pass no key, so they scroll to their initial
                    // index only once.
                    ScrollablePickerColumn(
                        items = yearsList,
                        initialIndex = yearIndex,
                        label = "年",
                        onItemSelected = SetSelectedYearAction(selectedYear)
                    )

                    // Month Column (1 ~ 12)
                    val monthsList = (1..12).toList()
                    // Months are 1-based and indices are 0-based, so the default 11 becomes index
                    // 10.
                    ScrollablePickerColumn(
                        items = monthsList,
                        initialIndex = initialMonth - 1,
                        label = "月",
                        onItemSelected = SetSelectedMonthAction(selectedMonth)
                    )

                    // Calculate days in selected month/year
                    val maxDays = remember(selectedYear.value, selectedMonth.value) {
                        when (selectedMonth.value) {
                            // A year is leap when it is divisible by 4 but not by 100, or when it
                            // is divisible by 400. So 2024 and 2000 give 29, and 1900 gives 28.
                            2 -> if ((selectedYear.value % 4 == 0 && selectedYear.value % 100 != 0) || selectedYear.value % 400 == 0) 29 else 28
                            4, 6, 9, 11 -> 30
                            else -> 31
                        }
                    }

                    // Runs again only when the day count changes, for example from 31 to 30 on a
                    // move from March to April, passing the new count and the day state to
                    // clampSelectedDay.
                    LaunchedEffect(maxDays) {
                        clampSelectedDay(maxDays, selectedDay)
                    }

                    // Day Column (1 ~ maxDays)
                    val daysList = (1..maxDays).toList()
                    // If the stored day is larger than the new month allows, the start index falls
                    // to the last day: day 31 in a 30-day month gives index 29.
                    ScrollablePickerColumn(
                        items = daysList,
                        initialIndex = if (selectedDay.value <= maxDays) selectedDay.value - 1 else maxDays - 1,
                        label = "日",
                        onItemSelected = SetSelectedDayAction(selectedDay),
                        // Key re-scrolls to the chosen day (clamped) when the month or year changes
                        key = "${selectedYear.value}-${selectedMonth.value}-${maxDays}"
                    )
                }
            }
        }
    )
}

/**
 * Draws one labelled wheel. A LazyColumn with snapping fling shows the values, and a snapshot
 * collector is given the list, the setter action and a shared centre-index state. Every item row
 * reads that state.
 */
@Composable
private fun ScrollablePickerColumn(
    items: List<Int>,
    initialIndex: Int,
    label: String,
    onItemSelected: (Int) -> Unit,
    key: String = ""
) {
    val coroutineScope = rememberCoroutineScope()
    // The content padding puts the first visible item in the centre row
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = maxOf(0, initialIndex)
    )
    // Snapping makes a fling settle on item boundaries rather than stopping between rows.
    val flingBehavior = rememberSnapFlingBehavior(listState)

    // Index of the item nearest the centre of the viewport
    val centerIndex = remember { mutableStateOf<Int?>(null) }

    // Keyed on items too, so a changed day count is tracked with the new list
    LaunchedEffect(listState, items) {
        // snapshotFlow emits again whenever the state that the provider reads from listState
        // changes, so the tracker receives fresh values as the list scrolls.
        snapshotFlow(ScrollablePickerLayoutInfoProvider(listState))
            .collect(ScrollablePickerCenterTracker(items, onItemSelected, centerIndex))
    }

    // With the default empty key this runs once. Out-of-range indices, such as -1 from indexOf,
    // are skipped.
    LaunchedEffect(key) {
        // scrollToItem jumps straight to the item with no animation.
        if (initialIndex in items.indices) {
            listState.scrollToItem(initialIndex)
        }
    }

    Column(
        modifier = Modifier.width(80.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = PrimaryPurple,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // BoxWithConstraints exposes maxHeight, which the content padding below needs. That height
        // is what remains of the column after the label.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxHeight()
                .width(80.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Highlight band behind the centre row
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .height(32.dp)
                    .background(
                        color = LightPurple.copy(alpha = 0.85f),
                        shape = RoundedCornerShape(8.dp)
                    )
            )
            // If the box is 160dp tall, the padding is (160 - 32) / 2 = 64dp above and below. That
            // lines an item's 32dp slot up with the highlight band, assuming the items are 32dp
            // tall.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                // Padding lets the first and last items scroll into the centre row, and puts the
                // first visible item there
                contentPadding = PaddingValues(vertical = (maxHeight - 32.dp) / 2),
                flingBehavior = flingBehavior,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Items are addressed by index, and ScrollablePickerItem is given the whole list
                // and the centre-index state so each row can compare its own index against it.
                items(items.size) { index ->
                    ScrollablePickerItem(items, centerIndex, index)
                }
            }
        }
    }
}
