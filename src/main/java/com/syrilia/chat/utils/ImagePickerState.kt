package com.syrilia.chat.utils

/**
 * 图片选择器状态
 */
data class ImagePickerState(
    val pickFromGallery: () -> Unit,
    val pickFromCamera: () -> Unit
)
