/*
 * Describes one uploaded encrypted part: its index, remote id, size and SHA-256 hex.
 */
package com.zallaro.data.telegram

data class TelegramUploadedChunk(
    val partIndex: Int,
    val blobRemoteId: String,
    val encryptedSize: Long,
    val encryptedSha256Hex: String,
)
