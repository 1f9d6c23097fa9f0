package com.zallaro.ui.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.LruCache
import java.io.File

/** Decoded video thumbnails, keyed by edge and Base64 text, so scrolling back draws at once. */
private val videoThumbnailCache = LruCache<String, Bitmap>(64)

/** The largest power-of-two sample size that keeps the longer side at or above maxDimension. */
private fun sampleSize(bounds: BitmapFactory.Options, maxDimension: Int): Int {
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDimension) sample *= 2
    return sample
}

private fun decodeScaled(maxDimension: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decode(bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    return decode(BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds, maxDimension) })
}

fun decodeScaledBitmap(file: File, maxDimension: Int): Bitmap? =
    if (file.isFile) decodeScaled(maxDimension) { BitmapFactory.decodeFile(file.path, it) } else null

/** Null when the URI can't be opened or holds no image. */
fun decodeScaledBitmapFromUri(context: Context, uri: Uri, maxDimension: Int): Bitmap? = runCatching {
    decodeScaled(maxDimension) { options ->
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }
}.getOrNull()

/** Null for text that is not Base64 or bytes that are not an image. */
fun decodeBase64Thumbnail(base64: String, maxDimension: Int): Bitmap? {
    val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull() ?: return null
    return decodeScaled(maxDimension) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
}

/** Video thumbnails are stored as still images; a decoded one is kept for cachedBase64VideoThumbnail. */
fun decodeBase64VideoThumbnail(base64: String, maxDimension: Int): Bitmap? =
    decodeBase64Thumbnail(base64, maxDimension)?.also { videoThumbnailCache.put("$maxDimension:$base64", it) }

fun cachedBase64VideoThumbnail(base64: String, maxDimension: Int): Bitmap? =
    videoThumbnailCache.get("$maxDimension:$base64")
