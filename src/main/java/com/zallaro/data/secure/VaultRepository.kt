/*
 * Holds the vault key and moves it between storage, memory and callers. The key is kept wrapped
 * twice in SecureStorage, once under a password-derived key and once by KeystoreManager. Setup,
 * import and passphrase change write both wrappings, while unlock or unlockWithKeystore unwraps
 * one into vaultKeyBytes and publishes Unlocked. Callers then get a SecretKey from
 * requireVaultSecretKey until lock or wipeVault zeroes the bytes. Every CharArray password
 * argument is zeroed in a finally block.
 */
package com.zallaro.data.secure

import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.PasswordKeyDeriver
import com.zallaro.data.crypto.models.EncryptedPayload
import com.zallaro.util.Base64Codec

import java.security.SecureRandom

import javax.crypto.SecretKey

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VaultRepository(
    private val secureStorage: SecureStorage,
    private val keystoreManager: KeystoreManager,
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    /**
     * Computed once from storage at construction: Locked if a vault exists, Uninitialized
     * otherwise.
     */
    private val _status = MutableStateFlow(initialStatus())
    val status: StateFlow<VaultStatus> = _status.asStateFlow()

    /**
     * The unwrapped vault key while unlocked, null while locked; it is owned here and zeroed
     * before being replaced or dropped.
     */
    private var vaultKeyBytes: ByteArray? = null

    /**
     * KDF_ITERATIONS is not required here because unlock falls back to the default count when it
     * is missing.
     */
    fun isSetup(): Boolean {
        return secureStorage.containsAll(
            SecureStorage.PASSWORD_SALT,
            SecureStorage.PASSWORD_WRAPPED_KEY_NONCE,
            SecureStorage.PASSWORD_WRAPPED_KEY_CIPHERTEXT,
            SecureStorage.KEYSTORE_WRAPPED_KEY_NONCE,
            SecureStorage.KEYSTORE_WRAPPED_KEY_CIPHERTEXT,
        )
    }

    fun setup(password: CharArray) {
        try {
            require(password.size >= MIN_PASSWORD_LENGTH) {
                "Use at least $MIN_PASSWORD_LENGTH characters."
            }
            // Refuses to overwrite an existing vault; wipeVault clears storage so this check can
            // pass again.
            require(!isSetup()) { "Vault already exists." }

            installVaultKey(AesGcmCryptoEngine.randomKeyBytes(secureRandom), password)
        } finally {
            password.fill('\u0000')
        }
    }

    fun exportRecoveryKit(recoveryPassword: CharArray): String {
        return try {
            // Works on a copy so zeroing after export leaves the held key intact; throws
            // IllegalStateException when locked.
            val keyBytes = vaultKeyBytes?.copyOf()
                ?: error("Unlock the vault before exporting a recovery kit.")
            try {
                RecoveryKitCodec.export(keyBytes, recoveryPassword, secureRandom)
            } finally {
                keyBytes.fill(0)
            }
        } finally {
            recoveryPassword.fill('\u0000')
        }
    }

    fun importRecoveryKit(recoveryKitText: String, recoveryPassword: CharArray, newVaultPassword: CharArray) {
        try {
            // Importing needs empty storage, so a device that already has a vault must be wiped
            // first.
            require(!isSetup()) { "Factory reset this device before importing a recovery kit." }
            require(newVaultPassword.size >= MIN_PASSWORD_LENGTH) {
                "Use at least $MIN_PASSWORD_LENGTH characters."
            }
            val keyBytes = RecoveryKitCodec.importVaultKey(recoveryKitText, recoveryPassword)

            try {
                installVaultKey(keyBytes, newVaultPassword)
            } finally {
                keyBytes.fill(0)
            }
        } finally {
            recoveryPassword.fill('\u0000')
            newVaultPassword.fill('\u0000')
        }
    }

    fun unlock(password: CharArray) {
        try {
            require(isSetup()) { "Vault has not been created." }

            val salt = Base64Codec.decode(required(SecureStorage.PASSWORD_SALT))
            // Uses the count stored at install time; if it is absent, the current default is
            // assumed.
            val iterations = secureStorage.getInt(
                SecureStorage.KDF_ITERATIONS,
                PasswordKeyDeriver.DEFAULT_ITERATIONS,
            )
            val passwordKey = PasswordKeyDeriver.deriveAesKey(password, salt, iterations)
            val wrapped = EncryptedPayload(
                version = AesGcmCryptoEngine.PAYLOAD_VERSION,
                nonce = Base64Codec.decode(required(SecureStorage.PASSWORD_WRAPPED_KEY_NONCE)),
                ciphertext = Base64Codec.decode(
                    required(SecureStorage.PASSWORD_WRAPPED_KEY_CIPHERTEXT),
                ),
            )
            // Must use the same associated data as installVaultKey; a wrong password or altered
            // entry makes this throw before the status changes.
            val keyBytes = AesGcmCryptoEngine(passwordKey).decrypt(
                payload = wrapped,
                associatedData = PASSWORD_WRAP_ASSOCIATED_DATA,
            )

            // unlockWithKey zeroes keyBytes after taking its own copy.
            unlockWithKey(keyBytes)
            destroyIfPossible(passwordKey)
            salt.fill(0)
        } finally {
            password.fill('\u0000')
        }
    }

    /**
     * Re-wraps the same vault key under the new password, so stored files stay readable. Both
     * passwords are zeroed in finally.
     */
    fun changePassphrase(currentPassword: CharArray, newPassword: CharArray) {
        try {
            require(newPassword.size >= MIN_PASSWORD_LENGTH) {
                "Use at least $MIN_PASSWORD_LENGTH characters."
            }
            // A wrong current password fails here, before anything is stored.
            unlock(currentPassword)
            // The copy matters: unlockWithKey zeroes the old vaultKeyBytes before copying its
            // argument, so passing the held array itself would copy already-zeroed bytes.
            installVaultKey(checkNotNull(vaultKeyBytes).copyOf(), newPassword)
        } finally {
            currentPassword.fill('\u0000')
            newPassword.fill('\u0000')
        }
    }

    fun unlockWithKeystore() {
        require(isSetup()) { "Vault has not been created." }

        val wrapped = EncryptedPayload(
            version = 1,
            nonce = Base64Codec.decode(required(SecureStorage.KEYSTORE_WRAPPED_KEY_NONCE)),
            ciphertext = Base64Codec.decode(
                required(SecureStorage.KEYSTORE_WRAPPED_KEY_CIPHERTEXT),
            ),
        )
        // No password is involved; KeystoreManager unwraps the key on its own.
        val keyBytes = keystoreManager.decryptVaultKey(wrapped)
        unlockWithKey(keyBytes)
    }

    fun isBiometricUnlockEnabled(): Boolean {
        return secureStorage.getBoolean(
            SecureStorage.BIOMETRIC_UNLOCK_ENABLED,
            defaultValue = false,
        )
    }

    /**
     * Only records the preference; the keystore wrapping is written at install time whatever this
     * flag says.
     */
    fun setBiometricUnlockEnabled(enabled: Boolean) {
        require(isSetup()) { "Create a vault before enabling fingerprint unlock." }
        secureStorage.putBoolean(SecureStorage.BIOMETRIC_UNLOCK_ENABLED, enabled)
    }

    fun requireVaultSecretKey(): SecretKey {
        // Throws IllegalStateException while locked.
        val keyBytes = vaultKeyBytes ?: error("Vault is locked.")
        return AesGcmCryptoEngine.keyFromBytes(keyBytes)
    }

    fun lock() {
        vaultKeyBytes?.fill(0)
        vaultKeyBytes = null
        // Status is re-derived from storage, so locking a repository that has no vault reports
        // Uninitialized.
        _status.value = if (isSetup()) VaultStatus.Locked else VaultStatus.Uninitialized
    }

    fun wipeVault() {
        lock()
        secureStorage.clear()
        keystoreManager.deleteWrappingKey()
        // Needed because lock() ran while storage still held a vault and set Locked; an unlocked
        // vault goes Unlocked, then Locked, then Uninitialized.
        _status.value = VaultStatus.Uninitialized
    }

    private fun unlockWithKey(keyBytes: ByteArray) {
        // Zeroes any previous key, keeps a private copy and zeroes the caller's array, so callers
        // cannot reuse keyBytes afterwards.
        vaultKeyBytes?.fill(0)
        vaultKeyBytes = keyBytes.copyOf()
        _status.value = VaultStatus.Unlocked
        keyBytes.fill(0)
    }

    private fun installVaultKey(keyBytes: ByteArray, password: CharArray) {
        // A fresh 16-byte salt is drawn for every setup, import and passphrase change.
        val salt = ByteArray(PasswordKeyDeriver.SALT_SIZE_BYTES).also(secureRandom::nextBytes)
        val passwordKey = PasswordKeyDeriver.deriveAesKey(password, salt)
        try {
            // Both wrappings are built before anything is written, so a failure here leaves
            // storage untouched.
            val passwordWrappedKey = AesGcmCryptoEngine(passwordKey).encrypt(
                plaintext = keyBytes,
                associatedData = PASSWORD_WRAP_ASSOCIATED_DATA,
            )
            val keystoreWrappedKey = keystoreManager.encryptVaultKey(keyBytes)

            // Six separate writes follow; the stored iteration count is what unlock later passes
            // to deriveAesKey with this salt.
            secureStorage.putString(SecureStorage.PASSWORD_SALT, Base64Codec.encode(salt))
            secureStorage.putInt(
                SecureStorage.KDF_ITERATIONS,
                PasswordKeyDeriver.DEFAULT_ITERATIONS,
            )
            secureStorage.putString(
                SecureStorage.PASSWORD_WRAPPED_KEY_NONCE,
                Base64Codec.encode(passwordWrappedKey.nonce),
            )
            secureStorage.putString(
                SecureStorage.PASSWORD_WRAPPED_KEY_CIPHERTEXT,
                Base64Codec.encode(passwordWrappedKey.ciphertext),
            )
            secureStorage.putString(
                SecureStorage.KEYSTORE_WRAPPED_KEY_NONCE,
                Base64Codec.encode(keystoreWrappedKey.nonce),
            )
            secureStorage.putString(
                SecureStorage.KEYSTORE_WRAPPED_KEY_CIPHERTEXT,
                Base64Codec.encode(keystoreWrappedKey.ciphertext),
            )

            // Leaves the vault unlocked with this key and zeroes keyBytes.
            unlockWithKey(keyBytes)
        } finally {
            destroyIfPossible(passwordKey)
            salt.fill(0)
        }
    }

    private fun required(key: String): String {
        // A missing entry throws IllegalStateException instead of returning null.
        return checkNotNull(secureStorage.getString(key)) {
            "Vault storage is incomplete."
        }
    }

    private fun initialStatus(): VaultStatus {
        return if (isSetup()) VaultStatus.Locked else VaultStatus.Uninitialized
    }

    private fun destroyIfPossible(secretKey: SecretKey) {
        try {
            // Destroyable's default destroy throws DestroyFailedException, so keys that do not
            // override it end up in the catch.
            secretKey.destroy()
        } catch (_: Throwable) {
            // Key destruction is best effort.
        }
    }

    companion object {
        /**
         * Counted in chars: a 5-character password fails require with IllegalArgumentException,
         * while 6 passes.
         */
        private const val MIN_PASSWORD_LENGTH = 6

        /**
         * Bound into both encrypt and decrypt of the password wrap; changing these bytes makes
         * existing wraps fail to decrypt.
         */
        private val PASSWORD_WRAP_ASSOCIATED_DATA =
            "secure-telegram-drive:password-wrap:v1".toByteArray(Charsets.UTF_8)
    }
}
