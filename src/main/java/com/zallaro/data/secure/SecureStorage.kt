/*
 * Wraps one private SharedPreferences file with typed getters and setters keyed by the string
 * constants below; VaultRepository keeps Base64 nonces, ciphertexts, a salt, an iteration count
 * and a biometric flag here. Every write opens its own edit block, which applies asynchronously,
 * so consecutive puts are separate commits and not one batch. Reads return null or the caller's
 * default when a key is absent.
 */
package com.zallaro.data.secure

import android.content.Context
import androidx.core.content.edit

class SecureStorage(context: Context) {

    private val vaultPrefs = context.getSharedPreferences(VAULT_PREFS, Context.MODE_PRIVATE)

    fun getString(key: String): String? = vaultPrefs.getString(key, null)

    fun getInt(key: String, defaultValue: Int): Int = vaultPrefs.getInt(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = vaultPrefs.getBoolean(key, defaultValue)

    fun putString(key: String, value: String) {
        vaultPrefs.edit { putString(key, value) }
    }

    fun putInt(key: String, value: Int) {
        vaultPrefs.edit { putInt(key, value) }
    }

    fun putBoolean(key: String, value: Boolean) {
        vaultPrefs.edit { putBoolean(key, value) }
    }

    /**
     * All keys are removed inside a single edit, so they are applied together.
     */
    fun remove(vararg keys: String) {
        vaultPrefs.edit {
            keys.forEach { remove(it) }
        }
    }

    /**
     * With no keys, all() returns true; VaultRepository relies on this check to decide whether a
     * vault exists.
     */
    fun containsAll(vararg keys: String): Boolean {
        return keys.all { vaultPrefs.contains(it) }
    }

    /**
     * Drops every entry in this preferences file, including the biometric flag.
     */
    fun clear() {
        vaultPrefs.edit { clear() }
    }

    companion object {
        const val PASSWORD_SALT = "password_salt"
        const val KDF_ITERATIONS = "kdf_iterations"

        const val PASSWORD_WRAPPED_KEY_NONCE = "password_wrapped_key_nonce"
        const val PASSWORD_WRAPPED_KEY_CIPHERTEXT = "password_wrapped_key_ciphertext"

        const val KEYSTORE_WRAPPED_KEY_NONCE = "keystore_wrapped_key_nonce"
        const val KEYSTORE_WRAPPED_KEY_CIPHERTEXT = "keystore_wrapped_key_ciphertext"

        const val DRIVE_FOLDERS_NONCE = "drive_folders_nonce"
        const val DRIVE_FOLDERS_CIPHERTEXT = "drive_folders_ciphertext"

        const val DRIVE_INDEX_NONCE = "drive_index_nonce"
        const val DRIVE_INDEX_CIPHERTEXT = "drive_index_ciphertext"

        const val LOCAL_ORIGINALS_NONCE = "local_originals_nonce"
        const val LOCAL_ORIGINALS_CIPHERTEXT = "local_originals_ciphertext"

        const val TELEGRAM_CREDENTIALS_NONCE = "telegram_credentials_nonce"
        const val TELEGRAM_CREDENTIALS_CIPHERTEXT = "telegram_credentials_ciphertext"

        const val TELEGRAM_PHONE_NONCE = "telegram_phone_nonce"
        const val TELEGRAM_PHONE_CIPHERTEXT = "telegram_phone_ciphertext"

        const val BIOMETRIC_UNLOCK_ENABLED = "biometric_unlock_enabled"

        /**
         * Preferences file name; MODE_PRIVATE limits access to this app.
         */
        private const val VAULT_PREFS = "secure_vault"
    }
}
