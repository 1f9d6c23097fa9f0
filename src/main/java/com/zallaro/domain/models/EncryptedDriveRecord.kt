/*
 * Stores an item whose metadata appears only as a Base64 nonce and ciphertext, beside plain size,
 * status, remote ids, chunk ids and creation time.
 */
package com.zallaro.domain.models

data class EncryptedDriveRecord(
    val id: String,
    val encryptedMetadataNonceBase64: String,
    val encryptedMetadataCiphertextBase64: String,
    val encryptedSize: Long,
    val status: DriveItemStatus,
    val telegramBlobRemoteId: String?,
    val telegramManifestRemoteId: String?,
    val telegramChunkRemoteIds: List<String>,
    val chunkCount: Int,
    val createdAtMillis: Long
)
