/*
 * Exports a vault key as password-protected recovery-kit text and imports it back. export derives
 * an AES key from the password and a random salt, then encrypts the vault key under fixed
 * associated data. It writes the salt, nonce, ciphertext and parameters as Java Properties text.
 * importVaultKey parses that text, checks format, version and iteration count, re-derives the key
 * and decrypts. Both methods destroy the derived key and zero the salt in finally blocks, whether
 * or not the crypto succeeds.
 */
package com.zallaro.data.secure

import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.PasswordKeyDeriver
import com.zallaro.data.crypto.models.EncryptedPayload
import com.zallaro.util.Base64Codec
import java.io.StringReader
import java.io.StringWriter
import java.security.SecureRandom
import java.util.Properties
import javax.crypto.SecretKey

object RecoveryKitCodec {
    private const val VERSION = 1
    private const val FORMAT = "telenav-recovery-kit"
    private const val MIN_RECOVERY_PASSWORD_LENGTH = 8
    /**
     * Import rejects any other count, so exported kits always carry exactly this value.
     */
    private const val PBKDF2_ITERATIONS = PasswordKeyDeriver.DEFAULT_ITERATIONS
    /**
     * Binds kit ciphertexts to this use. Import must pass the same bytes, or decryption fails.
     */
    private val RECOVERY_KIT_AD = "telenav:recovery-kit:v1".toByteArray(Charsets.UTF_8)

    fun export(
        vaultKey: ByteArray,
        recoveryPassword: CharArray,
        secureRandom: SecureRandom = SecureRandom()
    ): String {
        // A vault key of any other length throws IllegalArgumentException before any key
        // derivation.
        require(vaultKey.size == AesGcmCryptoEngine.KEY_SIZE_BYTES) { "Vault key is invalid." }
        // The check counts chars, so an 8-char password passes and a 7-char one fails.
        require(recoveryPassword.size >= MIN_RECOVERY_PASSWORD_LENGTH) {
            "Use at least 8 characters for the recovery password."
        }

        // Each export draws a fresh random salt, so two kits for the same key and password differ.
        val salt = ByteArray(PasswordKeyDeriver.SALT_SIZE_BYTES).also(secureRandom::nextBytes)
        val recoveryKey = PasswordKeyDeriver.deriveAesKey(recoveryPassword, salt)
        return try {
            val encrypted = AesGcmCryptoEngine(recoveryKey).encrypt(vaultKey, RECOVERY_KIT_AD)
            Properties().apply {
                setProperty("format", FORMAT)
                setProperty("version", VERSION.toString())
                setProperty("kdf", "PBKDF2WithHmacSHA256")
                setProperty("iterations", PBKDF2_ITERATIONS.toString())
                setProperty("algorithm", "AES-256-GCM")
                setProperty("created_at_millis", System.currentTimeMillis().toString())
                // Binary fields are Base64-encoded because Properties values are text.
                setProperty("salt", Base64Codec.encode(salt))
                setProperty("nonce", Base64Codec.encode(encrypted.nonce))
                setProperty("ciphertext", Base64Codec.encode(encrypted.ciphertext))
            }.toRecoveryKitText()
        } finally {
            recoveryKey.destroyIfPossible()
            salt.fill(0)
        }
    }

    fun importVaultKey(recoveryKitText: String, recoveryPassword: CharArray): ByteArray {
        // load unescapes the text written by store. Absent keys come back as null, which the
        // checks below reject.
        val payload = Properties().apply { load(StringReader(recoveryKitText)) }
        require(payload.getProperty("format") == FORMAT) { "Selected file is not a TeleNav recovery kit." }
        require(payload.getProperty("version")?.toIntOrNull() == VERSION) {
            "Unsupported recovery kit version."
        }

        // A missing or non-numeric iterations field falls back to the default, so only a different
        // number is rejected.
        val iterations = payload.getProperty("iterations")?.toIntOrNull()
            ?: PBKDF2_ITERATIONS
        require(iterations == PBKDF2_ITERATIONS) {
            "Unsupported recovery kit key derivation parameters."
        }
        val salt = Base64Codec.decode(payload.required("salt"))
        val recoveryKey = PasswordKeyDeriver.deriveAesKey(recoveryPassword, salt, iterations)
        return try {
            // The payload version comes from the engine constant, because the kit stores no
            // per-payload version and its own version field was already checked.
            val vaultKey = AesGcmCryptoEngine(recoveryKey).decrypt(
                EncryptedPayload(
                    version = AesGcmCryptoEngine.PAYLOAD_VERSION,
                    nonce = Base64Codec.decode(payload.required("nonce")),
                    ciphertext = Base64Codec.decode(payload.required("ciphertext"))
                ),
                RECOVERY_KIT_AD
            )
            // Rejects a kit that authenticates but holds a key of the wrong size.
            require(vaultKey.size == AesGcmCryptoEngine.KEY_SIZE_BYTES) {
                "Recovery kit contains an invalid vault key."
            }
            vaultKey
        } finally {
            recoveryKey.destroyIfPossible()
            salt.fill(0)
        }
    }

    private fun Properties.toRecoveryKitText(): String {
        val output = StringWriter()
        store(output, "TeleNav Recovery Kit")
        return output.toString()
    }

    private fun Properties.required(key: String): String {
        // A missing field throws IllegalStateException, unlike the format and version checks,
        // which throw IllegalArgumentException.
        return checkNotNull(getProperty(key)) { "Recovery kit is missing $key." }
    }

    /**
     * destroy() can throw, for example DestroyFailedException from the default Destroyable
     * implementation. Every Throwable is swallowed so that cleanup in finally never replaces the
     * caller's real result or error.
     */
    private fun SecretKey.destroyIfPossible() {
        try {
            destroy()
        } catch (_: Throwable) {
        }
    }
}
