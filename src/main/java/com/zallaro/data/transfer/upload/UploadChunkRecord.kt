/*
 * Holds the saved state of one chunk of an upload, keyed by upload id and chunk index, with its
 * checksums, nonce and sizes.
 */
package com.zallaro.data.transfer.upload

/**
 * uploadedAt reads the clock once, when the record is built; copy() keeps the old value unless one
 * is passed.
 */
data class UploadChunkRecord(
    val uploadId: String,
    val chunkIndex: Int,
    val uploaded: Boolean,
    val retryCount: Int,
    val telegramPartId: String,
    val checksum: String,
    val plaintextChecksum: String = "",
    val nonceBase64: String = "",
    val encryptedSize: Long = 0L,
    val plaintextSize: Long = 0L,
    val uploadedAt: Long = System.currentTimeMillis()
)
