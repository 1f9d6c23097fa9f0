/*
 * Encrypts and decrypts byte arrays with AES-GCM, using a fresh 12-byte random nonce per call and
 * a 128-bit tag, with caller-supplied associated data bound into authentication. encrypt packs the
 * version, nonce and ciphertext (tag appended by the cipher) into an EncryptedPayload. decrypt
 * checks version and nonce length before verifying and decrypting. Companion helpers create and
 * validate the 32-byte keys the constructor takes.
 */
package com.zallaro.data.crypto

import com.zallaro.data.crypto.models.EncryptedPayload

import java.security.GeneralSecurityException
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesGcmCryptoEngine(
    private val key: SecretKey,
    private val secureRandom: SecureRandom = SecureRandom()
) : CryptoEngine {
    override fun encrypt(
        plaintext: ByteArray,
        associatedData: ByteArray
    ): EncryptedPayload {
        // A new random nonce every call, since GCM must never reuse a nonce under one key.
        val nonce = ByteArray(NONCE_SIZE_BYTES).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_SIZE_BITS, nonce))
        // Associated data must be fed before doFinal, and decrypt needs identical bytes or
        // verification fails.
        cipher.updateAAD(associatedData)
        return EncryptedPayload(
            version = PAYLOAD_VERSION,
            nonce = nonce,
            ciphertext = cipher.doFinal(plaintext)
        )
    }

    override fun decrypt(
        payload: EncryptedPayload,
        associatedData: ByteArray
    ): ByteArray {
        // Both checks throw IllegalArgumentException before any cipher work, for example a nonce
        // of 16 bytes.
        require(payload.version == PAYLOAD_VERSION) {
            "Unsupported encrypted payload version."
        }
        require(payload.nonce.size == NONCE_SIZE_BYTES) {
            "Invalid AES-GCM nonce length."
        }

        return try {
            Cipher.getInstance(TRANSFORMATION).run {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_SIZE_BITS, payload.nonce))
                updateAAD(associatedData)
                doFinal(payload.ciphertext)
            }
        } catch (error: GeneralSecurityException) {
            // A wrong key or altered ciphertext, nonce or associated data all surface as this one
            // SecurityException.
            throw SecurityException("Encrypted payload authentication failed.", error)
        }
    }

    companion object {
        const val TRANSFORMATION: String = "AES/GCM/NoPadding"
        const val KEY_SIZE_BYTES: Int = 32
        const val NONCE_SIZE_BYTES: Int = 12
        const val TAG_SIZE_BITS: Int = 128
        const val PAYLOAD_VERSION: Int = 1

        fun randomKeyBytes(secureRandom: SecureRandom = SecureRandom()): ByteArray {
            return ByteArray(KEY_SIZE_BYTES).also(secureRandom::nextBytes)
        }

        /**
         * Only exactly 32 bytes pass, so keys are always AES-256.
         */
        fun keyFromBytes(bytes: ByteArray): SecretKey {
            require(bytes.size == KEY_SIZE_BYTES) {
                "AES-256 keys must be $KEY_SIZE_BYTES bytes."
            }
            // Copies the bytes so later changes to the caller's array cannot alter the key.
            return SecretKeySpec(bytes.copyOf(), "AES")
        }
    }
}
