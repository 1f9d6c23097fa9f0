/*
 * Describes one encrypted blob upload with its manifest JSON. Part fields default to null, and the
 * progress callback defaults to doing nothing.
 */
package com.zallaro.data.telegram

import java.io.File

data class TelegramUploadRequest(
    val driveItemId: String,
    val encryptedBlob: File,
    val encryptedManifestJson: String,
    val partIndex: Int? = null,
    val totalParts: Int? = null,
    val onUploadProgress: (Long, Long) -> Unit = { _, _ -> }
)
