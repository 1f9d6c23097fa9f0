/*
 * Exercises VaultRepository over SecureStorage and KeystoreManager on the Robolectric application,
 * with AndroidKeyStoreStandIn installed before any vault is built. newVault builds a second
 * instance over the same stored files, so its status shows what setup, wipe or the biometric flag
 * left on disk. The tests compare the encoded vault key before and after lock, unlock, recovery or
 * a passphrase change to show that the key itself stays the same.
 */
package com.zallaro.data.secure

import com.zallaro.data.crypto.FileEncryptor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VaultRepositoryTest {
    private lateinit var vault: VaultRepository

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        vault = newVault()
    }

    // Built as AppContainer builds it.
    private fun newVault() = VaultRepository(SecureStorage(RuntimeEnvironment.getApplication()), KeystoreManager())

    /**
     * Throws IllegalStateException while the vault is locked, so call it only after setup or an
     * unlock.
     */
    private fun key() = vault.requireVaultSecretKey().encoded

    @Test
    fun setupCreatesAnUnlockedVaultThatReopensLocked() {
        assertEquals(VaultStatus.Uninitialized, vault.status.value)
        vault.setup("vault-pass".toCharArray())
        assertEquals(VaultStatus.Unlocked, vault.status.value)
        // A fresh instance over the same storage starts Locked: setup persists the vault, but only
        // the instance that ran setup holds it unlocked.
        assertEquals(VaultStatus.Locked, newVault().status.value)
        // A second setup on an existing vault is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { vault.setup("vault-pass".toCharArray()) }
    }

    @Test
    fun lockAndUnlockWithThePasswordOnly() {
        vault.setup("vault-pass".toCharArray())
        val key = key()
        vault.lock()
        assertEquals(VaultStatus.Locked, vault.status.value)
        assertThrows(IllegalStateException::class.java) { vault.requireVaultSecretKey() }
        assertThrows(SecurityException::class.java) { vault.unlock("wrong-pass".toCharArray()) }
        // A wrong password raises SecurityException and leaves the status Locked.
        assertEquals(VaultStatus.Locked, vault.status.value)
        vault.unlock("vault-pass".toCharArray())
        assertEquals(VaultStatus.Unlocked, vault.status.value)
        assertArrayEquals(key, key())
    }

    @Test
    fun fingerprintUnlockGoesThroughTheKeystoreWrappedKey() {
        vault.setup("vault-pass".toCharArray())
        val key = key()
        vault.setBiometricUnlockEnabled(true)
        // The flag is stored, since a new instance over the same storage reads it back as enabled.
        assertTrue(newVault().isBiometricUnlockEnabled())
        vault.lock()
        // Unlocks with no password and yields the same vault key as the password path.
        vault.unlockWithKeystore()
        assertEquals(VaultStatus.Unlocked, vault.status.value)
        assertArrayEquals(key, key())
        vault.setBiometricUnlockEnabled(false)
        assertFalse(vault.isBiometricUnlockEnabled())
    }

    @Test
    fun recoveryKitRestoresTheVaultKeyOnAFreshInstall() {
        vault.setup("vault-pass".toCharArray())
        val key = key()
        val kit = vault.exportRecoveryKit("recovery-pass".toCharArray())
        assertThrows(IllegalArgumentException::class.java) {
            // Importing while a vault still exists is refused with IllegalArgumentException, so
            // the wipe below must come first.
            vault.importRecoveryKit(kit, "recovery-pass".toCharArray(), "new-pass".toCharArray())
        }
        vault.wipeVault()

        assertThrows(SecurityException::class.java) {
            vault.importRecoveryKit(kit, "wrong-recovery".toCharArray(), "new-pass".toCharArray())
        }
        assertThrows(IllegalArgumentException::class.java) {
            // The kit is text carrying a version=1 field. Changing it to version=2 makes the
            // import fail with IllegalArgumentException even with the right recovery password.
            vault.importRecoveryKit(kit.replace("version=1", "version=2"), "recovery-pass".toCharArray(), "new-pass".toCharArray())
        }
        // Neither failed import created a vault.
        assertEquals(VaultStatus.Uninitialized, vault.status.value)

        vault.importRecoveryKit(kit, "recovery-pass".toCharArray(), "new-pass".toCharArray())
        assertArrayEquals(key, key())
        vault.lock()
        // The import also set new-pass as the vault password, and that password now unlocks the
        // same key.
        vault.unlock("new-pass".toCharArray())
        assertArrayEquals(key, key())
    }

    @Test
    fun changePassphraseKeepsFilesReadable() {
        vault.setup("vault-pass".toCharArray())
        val encrypted = ByteArrayOutputStream()
        // Encrypts a small file under the current vault key, to show later that the passphrase
        // change leaves that key untouched.
        val summary = FileEncryptor(vault.requireVaultSecretKey()).encrypt(ByteArrayInputStream("file".toByteArray()), encrypted)

        assertThrows(SecurityException::class.java) {
            vault.changePassphrase("wrong-pass".toCharArray(), "other-pass".toCharArray())
        }
        vault.changePassphrase("vault-pass".toCharArray(), "other-pass".toCharArray())
        vault.lock()
        // After the change only the new passphrase unlocks; the old one raises SecurityException.
        assertThrows(SecurityException::class.java) { vault.unlock("vault-pass".toCharArray()) }
        vault.unlock("other-pass".toCharArray())
        val plain = ByteArrayOutputStream()
        FileEncryptor(vault.requireVaultSecretKey())
            .decrypt(ByteArrayInputStream(encrypted.toByteArray()), plain, summary.plaintextSha256Hex)
        assertEquals("file", plain.toString())
    }

    @Test
    fun wipeLeavesNoVaultBehind() {
        vault.setup("vault-pass".toCharArray())
        vault.wipeVault()
        assertEquals(VaultStatus.Uninitialized, vault.status.value)
        assertEquals(VaultStatus.Uninitialized, newVault().status.value)
        // With no vault left, unlock is refused with IllegalArgumentException rather than
        // SecurityException.
        assertThrows(IllegalArgumentException::class.java) { vault.unlock("vault-pass".toCharArray()) }
        vault.setup("fresh-pass".toCharArray())
        assertEquals(VaultStatus.Unlocked, vault.status.value)
    }
}
