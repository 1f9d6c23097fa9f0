package com.zallaro.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zallaro.data.telegram.TelegramProfile
import com.zallaro.ui.screens.driveItem
import com.zallaro.ui.theme.ZallaRoTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h2000dp")
class SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val calls = mutableListOf<String>()

    private fun show(biometricUnlockEnabled: Boolean, biometricAvailable: Boolean = true) = compose.setContent {
        ZallaRoTheme {
            SettingsScreen(
                busy = false,
                telegramProfile = TelegramProfile(7L, "Ann", "Lee", "+15550100", "ann"),
                driveItems = listOf(driveItem("p", "photo.jpg", "image/jpeg", size = 1536L), driveItem("d", "doc.pdf", "application/pdf", size = 512L)),
                biometricUnlockEnabled = biometricUnlockEnabled,
                biometricAvailable = biometricAvailable,
                onChangePassphrase = { current, new, confirmation -> calls += "passphrase:$current:$new:$confirmation" },
                onEnableBiometricUnlock = { calls += "biometric-on:$it" },
                onDisableBiometricUnlock = { calls += "biometric-off" },
                onCreateRecoveryKit = { recovery, vault -> calls += "kit:$recovery:$vault" },
                onLock = { calls += "lock" },
                onLogoutTelegram = { calls += "logout" },
                onClearCache = { calls += "cache" },
                onFactoryReset = { calls += "reset" },
                contentPadding = PaddingValues(),
            )
        }
    }

    @Test
    fun showsProfileAndStorageAndAsksTheVaultPasswordBeforeEnablingFingerprintUnlock() {
        show(biometricUnlockEnabled = false)
        compose.onNodeWithText("+15550100  @ann").assertExists()
        compose.onNodeWithText("2.0 KB used - 2 files - 1 media").assertExists()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Vault password").performTextInput("vault-pw")
        compose.onNodeWithText("Enable").performClick()

        compose.onNodeWithText("Change passphrase").performClick()
        compose.onNodeWithText("Current passphrase").performTextInput("old")
        compose.onNodeWithText("New passphrase").performTextInput("new-pass")
        compose.onNodeWithText("Confirm new passphrase").performTextInput("new-pass")
        compose.onNodeWithText("Change").performClick()

        compose.onNodeWithText("Export recovery kit").performClick()
        compose.onNodeWithText("Vault password").performTextInput("vault-pw")
        compose.onNodeWithText("Recovery password").performTextInput("recovery-pw")
        compose.onNodeWithText("Confirm recovery password").performTextInput("recovery-pw")
        compose.onNodeWithText("Export").performClick()

        assertEquals(listOf("biometric-on:vault-pw", "passphrase:old:new-pass:new-pass", "kit:recovery-pw:vault-pw"), calls)
    }

    @Test
    fun disablesFingerprintUnlockAndRunsLockLogoutClearCacheAndFactoryReset() {
        show(biometricUnlockEnabled = true)
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Lock app").performClick()
        compose.onNodeWithText("Log out of Telegram").performClick()
        compose.onNodeWithText("Clear cache").performClick()
        compose.onNodeWithText("Factory reset").performClick()
        compose.onNodeWithText("Erase all data").assertIsNotEnabled()
        compose.onNodeWithText("Type RESET TELENAV").performTextInput("RESET TELENAV")
        compose.onNodeWithText("Erase all data").performClick()

        assertEquals(listOf("biometric-off", "lock", "logout", "cache", "reset"), calls)
    }
}
