/*
 * Ties a drive item to a local source URI with its MIME type, size, modified time, SHA-256 hex
 * hash, verification time and stale flag.
 */
package com.zallaro.data.transfer

data class LocalOriginalRecord(
    val driveItemId: String,
    val sourceUri: String,
    val mimeType: String,
    val sizeBytes: Long,
    val modifiedAtMillis: Long,
    val contentSha256Hex: String,
    val verifiedAtMillis: Long,
    val stale: Boolean,
)
