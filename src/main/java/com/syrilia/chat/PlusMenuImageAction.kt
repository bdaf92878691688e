/*
 * Handles the plus menu's image choice by closing the menu and then starting a gallery pick.
 */
package com.syrilia.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.syrilia.chat.utils.ImagePickerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlusMenuImageAction(
    private val scope: CoroutineScope,
    private val showPlusMenu: MutableState<Boolean>,
    private val imagePickerState: ImagePickerState,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() = onClick()

    fun onClick() {
        showPlusMenu.value = false
        // Launched in the given scope, so the click returns at once while the pick runs.
        scope.launch { imagePickerState.pickFromGallery() }
    }
}
