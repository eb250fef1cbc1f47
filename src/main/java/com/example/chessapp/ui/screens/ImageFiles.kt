package com.example.chessapp.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Decodes the picked image, scales it so its longer side is at most [maxSize] px and writes it as a
 * JPEG into the cache dir. Null when the image cannot be read or decoded. The caller deletes the file.
 */
fun copyUriToFile(context: Context, uri: Uri, maxSize: Int): File? = try {
    // First pass reads only the size, so a large photo is subsampled while decoding.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    decoded?.let { source ->
        val scale = maxSize.toFloat() / max(source.width, source.height)
        val bitmap = if (scale >= 1f) source else Bitmap.createScaledBitmap(
            source,
            (source.width * scale).roundToInt().coerceAtLeast(1),
            (source.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
        File.createTempFile("img_", ".jpg", context.cacheDir).also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        }
    }
} catch (e: Exception) {
    null
}

fun readImageAsBase64(file: File): String? = try {
    Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
} catch (e: IOException) {
    null
}
