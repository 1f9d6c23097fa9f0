/*
 * Checks AesGcmCryptoEngine with a fixed 32-byte key made of the bytes 0 to 31. A payload decrypts
 * only under the associated data it was encrypted with, and any change to its ciphertext is
 * refused with SecurityException.
 */
package com.zallaro.data.crypto

import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AesGcmCryptoEngineTest {
    private val engine = AesGcmCryptoEngine(SecretKeySpec(ByteArray(32) { it.toByte() }, "AES"))

    @Test
    fun encryptsAndDecryptsUnderTheSameAssociatedData() {
        val payload = engine.encrypt("vault bytes".toByteArray(), "chunk:0".toByteArray())
        assertArrayEquals("vault bytes".toByteArray(), engine.decrypt(payload, "chunk:0".toByteArray()))
    }

    @Test
    fun refusesOtherAssociatedDataAndAlteredCiphertext() {
        val payload = engine.encrypt("vault bytes".toByteArray(), "chunk:0".toByteArray())
        assertThrows(SecurityException::class.java) { engine.decrypt(payload, "chunk:1".toByteArray()) }
        // Flips the lowest bit of the first ciphertext byte in place, so the same payload object
        // now carries altered ciphertext under its original associated data.
        payload.ciphertext[0] = (payload.ciphertext[0].toInt() xor 1).toByte()
        assertThrows(SecurityException::class.java) { engine.decrypt(payload, "chunk:0".toByteArray()) }
    }
}
