/*
 * Decodes a base64 thumbnail into a bitmap. It returns null for blank data or for a non-blank MIME
 * type outside image/, while a blank type is allowed through.
 */
package com.zallaro.ui.screens.preview

import android.graphics.Bitmap
import com.zallaro.ui.media.decodeBase64Thumbnail

internal fun decodePreviewThumbnail(
    thumbnailBytesBase64: String,
    thumbnailMimeType: String,
): Bitmap? = thumbnailBytesBase64
    .takeIf { it.isNotBlank() }
    ?.takeIf { thumbnailMimeType.isBlank() || thumbnailMimeType.startsWith("image/") }
    ?.let { base64 ->
        decodeBase64Thumbnail(base64, 1200)
    }
