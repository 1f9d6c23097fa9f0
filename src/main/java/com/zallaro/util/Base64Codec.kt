/*
 * Converts bytes to standard Base64 text and back; invalid input throws.
 */
package com.zallaro.util

import java.util.Base64

object Base64Codec {
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun decode(value: String): ByteArray = Base64.getDecoder().decode(value)
}
