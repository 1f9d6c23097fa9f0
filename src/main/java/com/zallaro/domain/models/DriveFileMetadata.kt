/*
 * Plain data describing one stored file: its name, type, sizes, timestamps, content hash and
 * folder.
 */
package com.zallaro.domain.models

/**
 * Both preview fields have defaults, so a caller can build this without supplying a preview.
 */
data class DriveFileMetadata(
    val originalFilename: String,
    val mimeType: String,
    val originalSize: Long,
    val createdAtMillis: Long,
    val modifiedAtMillis: Long,
    val contentSha256Hex: String,
    val folderId: String,
    val previewMimeType: String = "",
    val previewBytesBase64: String = ""
)
