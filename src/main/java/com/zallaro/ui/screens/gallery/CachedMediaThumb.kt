package com.zallaro.ui.screens.gallery

import android.graphics.Bitmap
import com.zallaro.data.transfer.TransferPreview
import com.zallaro.ui.media.decodeScaledBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load a locally cached media file as a downscaled thumbnail; only images are decoded,
 * anything else yields null.
 */
internal suspend fun cachedMediaThumb(preview: TransferPreview): Bitmap? = withContext(Dispatchers.IO) {
    // Only the MIME prefix is checked; non-image types return null without reading the file.
    if (preview.mimeType.startsWith("image/")) decodeScaledBitmap(preview.file, maxDimension = 192)
    else null
}
