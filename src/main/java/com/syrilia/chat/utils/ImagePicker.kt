/*
 * Lets a Compose screen get an image from the gallery or the camera and report it as a file path,
 * optionally after an editor activity. rememberImagePicker registers four launchers: content
 * picking, camera permission, picture taking and the editor. It returns an ImagePickerState whose
 * two lambdas start the gallery or camera flow. Both flows end in openEditor, which either
 * launches the editor or calls onImageSelected directly. ImagePicker does the file work: it copies
 * a picked Uri to a temp file and creates the camera's cache file and its FileProvider Uri.
 */
package com.syrilia.chat.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.syrilia.chat.uriToTempFile
import java.io.File

/**
 * 图片选择器 Composable
 * 提供从相册选择或直接拍照的功能
 */
@Composable
fun rememberImagePicker(
    onImageSelected: (String) -> Unit,
    enableEditor: Boolean = true
): ImagePickerState {
    val context = LocalContext.current
    val imagePicker = remember { ImagePicker(context) }
    
    val editorLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // The callback fires only for RESULT_OK with an "edited_path" extra; a cancelled
                // edit or a missing extra reports nothing.
                val resultPath = result.data?.getStringExtra("edited_path")
                if (resultPath != null) {
                     onImageSelected(resultPath)
                }
            }
        }
    )

    // 启用编辑器时先进入编辑页面，否则直接返回路径
    fun openEditor(imagePath: String) {
        if (enableEditor) {
            val intent = Intent(context, com.syrilia.chat.ImageEditorActivity::class.java).apply {
                putExtra("image_path", imagePath)
            }
            editorLauncher.launch(intent)
        } else {
            onImageSelected(imagePath)
        }
    }
    
    // 拍照权限请求
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            // A grant launches nothing here, so the camera opens only on the next pickFromCamera
            // call.
            Toast.makeText(context, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
        }
    }
    
    // 从相册选择
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // The content Uri is copied into a temp file so the callback can receive a plain path;
            // any copy failure yields null.
            val path = imagePicker.getPathFromUri(it)
            if (path != null) {
                openEditor(path)
            } else {
                Toast.makeText(context, "无法获取图片路径", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    // 拍照
    val photoFile = remember { imagePicker.createImageFile() }
    // photoFile is remembered once, so every capture in this composition writes to the same path
    // and replaces the previous photo.
    val photoUriCamera = remember { imagePicker.getFileUri(photoFile) }

    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // TakePicture wrote into photoUriCamera, which points at photoFile, so its path is the
            // captured image.
            openEditor(photoFile.absolutePath)
        } else {
            Toast.makeText(context, "拍照取消或失败", Toast.LENGTH_SHORT).show()
        }
    }
    
    // Both keys are themselves remembered and never change, so the state and its lambdas are built
    // once.
    return remember(photoFile, photoUriCamera) {
        ImagePickerState(
            pickFromGallery = {
                try {
                    galleryLauncher.launch("image/*")
                } catch (e: Exception) {
                    android.util.Log.e("ImagePicker", "打开相册失败", e)
                    Toast.makeText(context, "打开相册失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            },
            pickFromCamera = {
                try {
                    // The permission is checked on every call, because it may be revoked between
                    // calls.
                    val hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.CAMERA
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    
                    if (hasPermission) {
                        cameraLauncher.launch(photoUriCamera)
                    } else {
                        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("ImagePicker", "启动相机失败", e)
                    Toast.makeText(context, "启动相机失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}

/** The files behind the picker: a copy of a picked image, and the camera's target file and its Uri. */
class ImagePicker(private val context: Context) {
    fun getPathFromUri(uri: Uri): String? = try {
        uriToTempFile(context, uri, "picked_").absolutePath
    } catch (e: Exception) {
        null
    }

    /**
     * This only names a file under cacheDir, using the millisecond timestamp; nothing is written
     * to disk here.
     */
    fun createImageFile(): File = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")

    /**
     * The authority must match a FileProvider declared in the manifest, and the file must sit
     * under one of its configured paths.
     */
    fun getFileUri(file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
