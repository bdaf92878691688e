/*
 * Closes the image source dialog and then asks the camera to write a photo to the given Uri. The
 * result comes back only as a Boolean in the launcher's result callback.
 */
package com.syrilia.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class TakePictureFromCamera(
                        private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
                        private val cameraUri: Uri,
                        private val showImageSourceDialogState: MutableState<Boolean>,
                    ) : () -> Unit {
                        override fun invoke() {
                            showImageSourceDialogState.value = false
                            // The same cameraUri is passed on every call, so each new capture
                            // targets the same location.
                            takePicture.launch(cameraUri)
                        }
                    }
