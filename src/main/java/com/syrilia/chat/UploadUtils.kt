/*
 * Turns a content Uri into a multipart upload part: uriToTempFile copies the Uri's stream into a
 * new cache file, and fileToPart wraps that file as a named form-data part.
 */
package com.syrilia.chat

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

// 上传用
@Throws(IOException::class)
fun uriToTempFile(ctx: Context, uri: Uri, prefix: String = "upload_"): File {
    // A null stream makes error throw IllegalStateException, not IOException.
    val input = ctx.contentResolver.openInputStream(uri) ?: error("openInputStream failed")
    // The MIME subtype becomes the extension, e.g. image/png gives .png; an unknown type gives
    // .bin.
    val ext = ctx.contentResolver.getType(uri)?.substringAfter('/') ?: "bin"
    val f = File.createTempFile(prefix, ".$ext", ctx.cacheDir)
    FileOutputStream(f).use { out -> input.use { it.copyTo(out) } }
    return f
}
/**
 * A null mime falls back to application/octet-stream.
 */
fun fileToPart(name: String, file: File, mime: String? = null): MultipartBody.Part =
    MultipartBody.Part.createFormData(
        name,
        file.name,
        file.asRequestBody((mime ?: "application/octet-stream").toMediaTypeOrNull())
    )
