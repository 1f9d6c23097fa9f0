/*
 * Wraps and unwraps a vault key with a 256-bit AES-GCM key held in the Android Keystore under one
 * fixed alias. Both encryptVaultKey and decryptVaultKey go through getOrCreateWrappingKey, which
 * creates the key on first use, so neither needs the other to run first. After deleteWrappingKey,
 * a new key replaces the old one, so payloads wrapped earlier fail authentication. Every cipher
 * operation binds the same fixed associated data.
 */
package com.zallaro.data.secure

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.models.EncryptedPayload
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeystoreManager {
    fun encryptVaultKey(vaultKey: ByteArray): EncryptedPayload {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here. The key requires randomized encryption, so the provider picks a
        // fresh nonce, and cipher.iv reads it back below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateWrappingKey())
        // The associated data must be added before doFinal. Decryption must repeat it byte for
        // byte, or tag verification fails.
        cipher.updateAAD(KEY_WRAP_ASSOCIATED_DATA)

        return EncryptedPayload(
            version = 1,
            nonce = cipher.iv,
            ciphertext = cipher.doFinal(vaultKey)
        )
    }

    fun decryptVaultKey(payload: EncryptedPayload): ByteArray {
        // Only version 1 is accepted. Any other version throws IllegalArgumentException before the
        // keystore is touched.
        require(payload.version == 1) {
            "Unsupported encrypted payload version."
        }

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // If no key exists yet, this call creates one, and the tag check then fails for any
            // existing payload.
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateWrappingKey(),
                GCMParameterSpec(AesGcmCryptoEngine.TAG_SIZE_BITS, payload.nonce)
            )
            cipher.updateAAD(KEY_WRAP_ASSOCIATED_DATA)
            cipher.doFinal(payload.ciphertext)
        } catch (error: GeneralSecurityException) {
            // A wrong key or an altered nonce, ciphertext or tag all surface as
            // GeneralSecurityException. Each is rethrown as SecurityException with the cause kept.
            throw SecurityException("Keystore-wrapped vault key authentication failed.", error)
        }
    }

    fun deleteWrappingKey() {
        // load(null) is how the Android Keystore is opened, since it takes no stream or password.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Deletion is skipped when no key exists, so repeated calls do nothing extra.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            keyStore.deleteEntry(KEY_ALIAS)
        }
    }

    private fun getOrCreateWrappingKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )
        // The spec limits the key to GCM without padding. It forbids caller-chosen IVs when
        // encrypting and needs no user authentication to use.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .build()

        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "secure_telegram_drive_vault_wrap_v1"
        private val KEY_WRAP_ASSOCIATED_DATA = "secure-telegram-drive:keystore-wrap:v1"
            .toByteArray(Charsets.UTF_8)
    }
}
