/*
 * Closes the image source dialog and then opens the gallery picker for any image type; the chosen
 * Uri, which may be null, arrives in the launcher's own result callback.
 */
package com.syrilia.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class PickAvatarFromGallery(
                        private val pickAvatar: ManagedActivityResultLauncher<String, Uri?>,
                        private val showImageSourceDialogState: MutableState<Boolean>,
                    ) : () -> Unit {
                        override fun invoke() {
                            // The dialog state is cleared before the launch, so the dialog is
                            // already dismissed when the picker opens.
                            showImageSourceDialogState.value = false
                            pickAvatar.launch("image/*")
                        }
                    }
