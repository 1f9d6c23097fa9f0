/*
 * Computes SHA-256 digests and renders bytes as lowercase, two-digit hexadecimal strings.
 */
package com.zallaro.data.crypto

import java.security.MessageDigest

object Hashing {
    fun sha256Hex(bytes: ByteArray): String {
        return MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
    }

    fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }
}
