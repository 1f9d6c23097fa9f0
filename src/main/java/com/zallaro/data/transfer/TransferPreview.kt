/*
 * Describes a previewable file with optional thumbnail and stream URIs; sizeBytes defaults to the
 * file's length at construction.
 */
package com.zallaro.data.transfer

import android.net.Uri
import java.io.File

data class TransferPreview(
    val recordId: String = "",
    val file: File,
    val mimeType: String,
    val displayName: String,
    val thumbnailMimeType: String = "",
    val thumbnailBytesBase64: String = "",
    val sizeBytes: Long = file.length(),
    val streamUri: Uri? = null,
    val proxyStreamUri: Uri? = null,
    val playbackSource: TransferPlaybackSource = TransferPlaybackSource.CachedDecrypted,
) {
    /**
     * Only streamUri counts; a preview with just proxyStreamUri cannot stream.
     */
    val canStream: Boolean
        get() = streamUri != null
}
