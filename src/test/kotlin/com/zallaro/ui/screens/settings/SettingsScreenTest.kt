/*
 * Drives SettingsScreen under Robolectric with a fixed profile and two drive items, and records
 * each callback as a string in calls so the tests can check the arguments and order of every
 * action. show sets the state of the fingerprint-unlock switch. fillDialog scrolls to a button,
 * opens its dialog, types into labelled fields and confirms. One test enables fingerprint unlock
 * behind a vault password prompt, changes the passphrase and exports a recovery kit; the other
 * disables unlock, then runs lock, logout, cache clearing and factory reset.
 */
package com.zallaro.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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
@Config(application = android.app.Application::class)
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

    // No screen-size qualifier here: with one, a dialog holding a text field never gets idle under
    // Robolectric (robolectric/robolectric#8460).
    private fun fillDialog(opener: String, vararg fields: Pair<String, String>, confirm: String) {
        // Scrolls the screen's single scrollable container until a node with the button's text
        // exists, so buttons further down can be reached.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(opener))
        compose.onNodeWithText(opener).performClick()
        // Fields are found by their label text and filled in the order the pairs are given.
        fields.forEach { (label, text) -> compose.onNodeWithText(label).performTextInput(text) }
        compose.onNodeWithText(confirm).performClick()
    }

    @Test
    fun showsProfileAndStorageAndAsksTheVaultPasswordBeforeEnablingFingerprintUnlock() {
        show(biometricUnlockEnabled = false)
        // The phone number and the username are joined by two spaces, and the username is prefixed
        // with @.
        compose.onNodeWithText("+15550100  @ann").assertExists()
        // Worked from the drive items: 1536 + 512 = 2048 bytes shows as 2.0 KB, and two items give
        // 2 files. Only the image/jpeg item counts as media.
        compose.onNodeWithText("2.0 KB used - 2 files - 1 media").assertExists()
        // onNode needs exactly one match, so the switch must be the screen's only toggleable node.
        // Turning it on opens the password prompt, and the callback comes only after Enable.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Vault password").performTextInput("vault-pw")
        compose.onNodeWithText("Enable").performClick()

        fillDialog("Change passphrase", "Current passphrase" to "old", "New passphrase" to "new-pass", "Confirm new passphrase" to "new-pass", confirm = "Change")

        fillDialog("Export recovery kit", "Vault password" to "vault-pw", "Recovery password" to "recovery-pw", "Confirm recovery password" to "recovery-pw", confirm = "Export")

        // The kit callback gets the recovery password first and the vault password second, the
        // reverse of the dialog's field order.
        assertEquals(listOf("biometric-on:vault-pw", "passphrase:old:new-pass:new-pass", "kit:recovery-pw:vault-pw"), calls)
    }

    @Test
    fun disablesFingerprintUnlockAndRunsLockLogoutClearCacheAndFactoryReset() {
        show(biometricUnlockEnabled = true)
        // With unlock already on, turning the switch off calls back at once, with no prompt to
        // fill.
        compose.onNode(isToggleable()).performClick()
        listOf("Lock app", "Log out of Telegram", "Clear cache").forEach { button ->
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(button))
            compose.onNodeWithText(button).performClick()
        }
        // The phrase is typed exactly as the field's label names it before the erase button is
        // pressed.
        fillDialog("Factory reset", "Type RESET TELENAV" to "RESET TELENAV", confirm = "Erase all data")

        assertEquals(listOf("biometric-off", "lock", "logout", "cache", "reset"), calls)
    }
}
