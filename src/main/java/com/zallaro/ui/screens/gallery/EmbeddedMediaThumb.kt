/*
 * Decodes a base64 thumbnail string into a Bitmap on the Default dispatcher, so the caller's
 * thread is not blocked, and picks the decoder from the item's MIME type.
 */
package com.zallaro.ui.screens.gallery

import android.graphics.Bitmap
import com.zallaro.domain.models.DriveItem
import com.zallaro.ui.media.decodeBase64Thumbnail
import com.zallaro.ui.media.decodeBase64VideoThumbnail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode a small thumbnail for the tile, type-aware (videos use the video decoder). */
internal suspend fun embeddedMediaThumb(item: DriveItem, encodedBytes: String): Bitmap? =
    withContext(Dispatchers.Default) {
        if (item.metadata.mimeType.startsWith("video/")) {
            decodeBase64VideoThumbnail(encodedBytes, maxDimension = 192)
        } else {
            // Every MIME type not starting with video/ comes here, not only image/ ones.
            decodeBase64Thumbnail(encodedBytes, maxDimension = 192)
        }
    }
