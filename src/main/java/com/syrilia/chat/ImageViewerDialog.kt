/*
 * Shows image URLs full screen in a dialog, one AsyncImage per page of a horizontal pager, scaled
 * to fit on black. A page counter appears only for more than one image, and the second overload
 * wraps a single URL into a one-item list.
 */
package com.syrilia.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

/** Full-screen images on black, swiped through from [initialIndex]; a tap closes it. */
@Composable
fun ImageViewerDialog(images: List<String>, initialIndex: Int = 0, onDismiss: () -> Unit) {
    // The start page is clamped to 0..size-1, and the upper bound is kept at 0 or more, so an
    // index of 5 with 3 images opens page 2 and an empty list starts at 0.
    val pager = rememberPagerState(initialIndex.coerceIn(0, (images.size - 1).coerceAtLeast(0))) { images.size }
    // usePlatformDefaultWidth false lets the black box fill the whole screen width.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss)) {
            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                AsyncImage(images[page], "图片", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            if (images.size > 1) {
                // currentPage is zero-based, hence the +1: the first of 4 images reads 1/4.
                Text("${pager.currentPage + 1}/${images.size}", Modifier.align(Alignment.BottomCenter).padding(24.dp), color = Color.White)
            }
        }
    }
}

@Composable
fun ImageViewerDialog(imageUrl: String, onDismiss: () -> Unit) = ImageViewerDialog(listOf(imageUrl), 0, onDismiss)
