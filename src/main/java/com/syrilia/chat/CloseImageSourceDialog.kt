/*
 * Hides the image source dialog by setting its shared Boolean state to false on every invocation.
 */
package com.syrilia.chat

import androidx.compose.runtime.MutableState

private class CloseImageSourceDialog(private val showImageSourceDialogState: MutableState<Boolean>) : () -> Unit {
                    override fun invoke() {
                        showImageSourceDialogState.value = false
                    }
                }
