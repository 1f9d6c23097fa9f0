/*
 * Versioned pairing of a GCM nonce with its ciphertext bytes.
 */
package com.zallaro.data.crypto.models

data class EncryptedPayload(
    val version: Int,
    val nonce: ByteArray,
    val ciphertext: ByteArray
)
