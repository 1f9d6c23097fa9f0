/*
 * Pairs hex SHA-256 digests and byte sizes for plaintext and ciphertext.
 */
package com.zallaro.data.crypto.models

data class FileEncryptionSummary(
    val plaintextSha256Hex: String,
    val encryptedSha256Hex: String,
    val plaintextSize: Long,
    val encryptedSize: Long
)
