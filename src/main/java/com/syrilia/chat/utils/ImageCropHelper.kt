/*
 * Builds a uCrop intent that writes its result to a new cache file, reads that result or error
 * back from the returned data intent, and turns a picked image into JPEG bytes within given
 * bounds. Callers launch the startCrop intent, then pass the result data to getOutputUri or
 * getError.
 */
package com.syrilia.chat.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.yalantis.ucrop.UCrop
import java.io.ByteArrayOutputStream
import java.io.File

/** Cropping through uCrop into the cache dir, and JPEG compression of a picked image. */
object ImageCropHelper {
    /** The intent that opens uCrop on [source] with the given aspect ratio and maximum size. */
    fun startCrop(context: Context, source: Uri, ratioX: Float, ratioY: Float, maxWidth: Int, maxHeight: Int): Intent {
        // The millisecond timestamp gives each crop its own file, so a later crop does not write
        // over an earlier result.
        val out = Uri.fromFile(File(context.cacheDir, "crop_${System.currentTimeMillis()}.jpg"))
        return UCrop.of(source, out).withAspectRatio(ratioX, ratioY).withMaxResultSize(maxWidth, maxHeight)
            .getIntent(context)
    }

    fun getOutputUri(data: Intent?): Uri? = data?.let { UCrop.getOutput(it) }

    fun getError(data: Intent?): Throwable? = data?.let { UCrop.getError(it) }

    /** Scales [uri]'s image down to fit maxWidth x maxHeight and encodes it as JPEG at [quality]. */
    fun compressImage(context: Context, uri: Uri, maxWidth: Int, maxHeight: Int, quality: Int): ByteArray? {
        // Null when the stream cannot be opened or its bytes do not decode as a bitmap.
        val src = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // Capped at 1 so images only ever shrink: 4000x3000 into 1080x1080 gives min(1, 0.27,
        // 0.36) = 0.27, so 1080x810.
        val scale = minOf(1f, maxWidth / src.width.toFloat(), maxHeight / src.height.toFloat())
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true) else src
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    }
}
