package com.syrilia.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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

private val PrimaryPurple = Color(0xFF667EEA)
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
    // remember keeps these across recompositions, so changed initial arguments are ignored after
    // the first composition.
    var selectedYear by remember { mutableStateOf(initialYear) }
    var selectedMonth by remember { mutableStateOf(initialMonth) }
    var selectedDay by remember { mutableStateOf(initialDay) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(selectedYear, selectedMonth, selectedDay)
                    onDismiss()
                }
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
                Text(
                    text = "$selectedYear-${selectedMonth.toString().padStart(2, '0')}-${selectedDay.toString().padStart(2, '0')}",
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
                    // indexOf returns -1 when initialYear is outside 1950..2100. The column then
                    // starts at the top and skips its initial scroll. With 2002 the index is 52,
                    // so row 50 is first visible.
                    val yearIndex = (1950..2100).toList().indexOf(initialYear)
                    ScrollablePickerColumn(
                        items = yearsList,
                        initialIndex = yearIndex,
                        label = "年",
                        onItemSelected = { selectedYear = it }
                    )

                    // Month Column (1 ~ 12)
                    val monthsList = (1..12).toList()
                    ScrollablePickerColumn(
                        items = monthsList,
                        initialIndex = initialMonth - 1,
                        label = "月",
                        onItemSelected = { selectedMonth = it }
                    )

                    // Calculate days in selected month/year
                    val maxDays = remember(selectedYear, selectedMonth) {
                        when (selectedMonth) {
                            // Gregorian leap rule: 2000 gives 29, 2100 gives 28, 2024 gives 29.
                            2 -> if ((selectedYear % 4 == 0 && selectedYear % 100 != 0) || selectedYear % 400 == 0) 29 else 28
                            4, 6, 9, 11 -> 30
                            else -> 31
                        }
                    }

                    // Moving from a 31st to a shorter month clamps the day. For example, Jan 31
                    // becomes Feb 28, or Feb 29 in a leap year.
                    LaunchedEffect(maxDays) {
                        if (selectedDay > maxDays) {
                            selectedDay = maxDays
                        }
                    }

                    // Day Column (1 ~ maxDays)
                    val daysList = (1..maxDays).toList()
                    ScrollablePickerColumn(
                        items = daysList,
                        initialIndex = if (initialDay <= maxDays) initialDay - 1 else maxDays - 1,
                        label = "日",
                        onItemSelected = { selectedDay = it },
                        // Key restarts the initial scroll when the month or year changes
                        key = "${selectedYear}-${selectedMonth}-${maxDays}"
                    )
                }
            }
        }
    )
}

@Composable
private fun ScrollablePickerColumn(
    items: List<Int>,
    initialIndex: Int,
    label: String,
    onItemSelected: (Int) -> Unit,
    key: String = ""
) {
    val coroutineScope = rememberCoroutineScope()
    // Start two items before the selected one so that it sits in the centre row
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = maxOf(0, initialIndex - 2)
    )
    val flingBehavior = rememberSnapFlingBehavior(listState)

    // Index of the item currently snapped to the centre row
    var centerIndex by remember { mutableStateOf<Int?>(null) }

    LaunchedEffect(listState) {
        snapshotFlow {
            val firstVisible = listState.firstVisibleItemIndex
            // Centre row sits two items below the first visible one once fully snapped
            val offset = listState.firstVisibleItemScrollOffset
            // A nonzero offset means the list is between rows, so -1 is emitted and the range
            // check below drops it. Only a fully snapped position reports a selection.
            if (offset == 0) firstVisible + 2 else -1
        }.collect { snappedIndex ->
            if (snappedIndex >= 0 && snappedIndex < items.size) {
                // Stores the snapped index so the matching row below renders bold and purple. The
                // selected value is also pushed to the caller.
                centerIndex = snappedIndex
                onItemSelected(items[snappedIndex])
            }
        }
    }

    // With the default empty key this runs once. A changed key scrolls back to initialIndex, not
    // to the last snapped row. Out-of-range indices, such as -1 from indexOf, are skipped.
    LaunchedEffect(key) {
        if (initialIndex in items.indices) {
            listState.scrollToItem(maxOf(0, initialIndex - 2))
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
        Box(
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
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                // Padding lets the first and last items scroll into the centre row
                contentPadding = PaddingValues(vertical = 80.dp),
                flingBehavior = flingBehavior,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Rows are addressed by index, matching centerIndex, rather than by value.
                items(items.size) { index ->
                    val isCentreItem = centerIndex == index
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = items[index].toString(),
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = if (isCentreItem) FontWeight.Bold else FontWeight.Normal,
                            fontSize = if (isCentreItem) 16.sp else 14.sp,
                            color = if (isCentreItem) PrimaryPurple else Color.Gray
                        )
                    }
                }
            }
        }
    }
}
