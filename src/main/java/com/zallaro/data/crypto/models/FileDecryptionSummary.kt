/*
 * Carries the hex SHA-256 and byte count of decrypted plaintext.
 */
package com.zallaro.data.crypto.models

data class FileDecryptionSummary(
    val plaintextSha256Hex: String,
    val plaintextSize: Long
)
