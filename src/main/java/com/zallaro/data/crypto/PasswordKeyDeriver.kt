/*
 * Turns a password and a salt into a 256-bit AES key with PBKDF2-HMAC-SHA256, and requires at
 * least 16 salt bytes and 100,000 iterations.
 */
package com.zallaro.data.crypto

import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PasswordKeyDeriver {
    const val DEFAULT_ITERATIONS = 310_000
    const val SALT_SIZE_BYTES = 16

    fun deriveAesKey(
        password: CharArray,
        salt: ByteArray,
        iterations: Int = DEFAULT_ITERATIONS,
    ): SecretKey {
        require(salt.size >= SALT_SIZE_BYTES) { "Password salt is too short." }
        require(iterations >= 100_000) { "PBKDF2 iteration count is too low." }

        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(password, salt, iterations, 256)
        val encoded = factory.generateSecret(spec).encoded
        // The finally block clears the spec's password and zeroes the derived bytes after the key
        // object is built, whether or not building it succeeds.
        return try {
            SecretKeySpec(encoded, "AES")
        } finally {
            spec.clearPassword()
            encoded.fill(0)
        }
    }
}
