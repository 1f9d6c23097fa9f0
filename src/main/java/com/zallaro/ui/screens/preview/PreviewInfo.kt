/*
 * Holds one record's file metadata: name, type, plain and encrypted sizes, timestamps and chunk
 * count.
 */
package com.zallaro.ui.screens.preview

internal data class PreviewInfo(
    val recordId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val encryptedSizeBytes: Long,
    val uploadedAtMillis: Long,
    val modifiedAtMillis: Long,
    val chunkCount: Int,
)
