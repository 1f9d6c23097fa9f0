/*
 * Records one chunk of an upload, keyed by upload id and chunk index, with checksums and sizes
 * before and after encryption.
 */
package com.zallaro.data.transfer.upload

data class UploadChunkEntity(
    val uploadId: String,
    val chunkIndex: Int,
    val uploaded: Boolean,
    val retryCount: Int,
    val telegramPartId: String,
    val checksum: String,
    val plaintextChecksum: String,
    val nonceBase64: String,
    val encryptedSize: Long,
    val plaintextSize: Long,
    val uploadedAt: Long
)
