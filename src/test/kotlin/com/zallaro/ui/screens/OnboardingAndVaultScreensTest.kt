/*
 * Robolectric Compose tests for the welcome, vault setup and unlock screens and the recovery
 * export, import and factory reset dialogs. Each test composes the UI inside ZallaRoTheme with
 * callbacks that append a tag to calls, drives it by visible text and typing, then compares calls
 * with one list, so both which callbacks fired and their order are checked. Text fields are picked
 * by index among nodes with a set-text action, which follows composition order, so adding a field
 * earlier shifts every later index.
 */
package com.zallaro.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zallaro.ui.components.FactoryResetDialog
import com.zallaro.ui.components.RecoveryExportDialog
import com.zallaro.ui.screens.onboarding.GetStartedScreen
import com.zallaro.ui.screens.vault.UnlockScreen
import com.zallaro.ui.screens.vault.VaultSetupScreen
import com.zallaro.ui.theme.ZallaRoTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h1600dp")
class OnboardingAndVaultScreensTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * JUnit builds a new test instance per test method, so the list starts empty in each test.
     */
    private val calls = mutableListOf<String>()

    private fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    @Test
    fun welcomeButtonsAreNamedAndLeadOn() {
        compose.setContent { ZallaRoTheme { GetStartedScreen(onGetStarted = { calls += "start" }, onLogin = { calls += "login" }) } }
        compose.onNodeWithText("Get Started").performClick()
        compose.onNodeWithText("Login").performClick()
        assertEquals(listOf("start", "login"), calls)
    }

    @Test
    fun createVaultHandsOverBothPasswords() {
        compose.setContent {
            ZallaRoTheme {
                // The mismatch message comes in as a parameter, so it is shown from the start with
                // an OK button that reports onClearMessage.
                VaultSetupScreen(busy = false, message = "Vault passwords do not match.", onCreateVault = { p, c -> calls += "$p/$c" },
                    onPickRecoveryKitImport = { _, _ -> }, onClearMessage = { calls += "clear" })
            }
        }
        // Field 0 is the password and field 1 its confirmation; matching values reach
        // onCreateVault as secret1/secret1.
        type(0, "secret1")
        type(1, "secret1")
        compose.onNodeWithText("Create Vault").performClick()
        compose.onNodeWithText("OK").performClick()
        assertEquals(listOf("secret1/secret1", "clear"), calls)
    }

    @Test
    fun unlockWithPasswordOrFingerprint() {
        compose.setContent {
            ZallaRoTheme {
                UnlockScreen(busy = false, message = "Unlock failed: wrong password", biometricEnabled = true, biometricAvailable = true,
                    onUnlock = { calls += "pw:$it" }, onBiometricUnlock = { calls += "fingerprint" }, onClearMessage = { calls += "clear" })
            }
        }
        type(0, "secret1")
        compose.onNodeWithText("Unlock").performClick()
        compose.onNodeWithText("Use Fingerprint").performClick()
        // The message is still shown after both clicks, since it is a fixed parameter and neither
        // handler changes it.
        compose.onNodeWithText("Unlock failed: wrong password").assertExists()
        compose.onNodeWithText("OK").performClick()
        assertEquals(listOf("pw:secret1", "fingerprint", "clear"), calls)
    }
}

/** Dialogs with text fields freeze under a size qualifier in Robolectric (robolectric#8460), so these run at the default size. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecoveryDialogsTest {
    @get:Rule
    val compose = createComposeRule()
    private val calls = mutableListOf<String>()

    private fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    @Test
    fun restoreOpensImportDialogWhichChecksThenHandsOverPasswords() {
        compose.setContent {
            ZallaRoTheme {
                VaultSetupScreen(busy = false, message = null, startInRestoreMode = true, onCreateVault = { _, _ -> },
                    onPickRecoveryKitImport = { r, v -> calls += "$r/$v" }, onClearMessage = {})
            }
        }
        // Importing with empty fields only shows the length error; onPickRecoveryKitImport is not
        // called, as the single entry in calls shows.
        compose.onNodeWithText("Import").performClick()
        compose.onNodeWithText("Recovery password must be at least 8 characters.").assertExists()
        // Field 0 takes the recovery password, 11 characters and so past the 8-character minimum,
        // and fields 1 and 2 take the new vault password twice.
        type(0, "recovery-pw")
        type(1, "newvault")
        type(2, "newvault")
        compose.onNodeWithText("Import").performClick()
        assertEquals(listOf("recovery-pw/newvault"), calls)
    }

    @Test
    fun recoveryExportAndFactoryResetDialogsCheckTheirInput() {
        compose.setContent {
            ZallaRoTheme {
                // Both dialogs are composed at once, so their text fields share one index
                // sequence: the export dialog's three come first and the reset dialog's field is
                // 3.
                RecoveryExportDialog(onDismiss = { calls += "closed" }, onExport = { r, v -> calls += "$r/$v" })
                FactoryResetDialog(onDismiss = {}, onConfirm = { calls += "reset" })
            }
        }
        compose.onNodeWithText("Export").performClick()
        compose.onNodeWithText("Enter your vault password.").assertExists()
        type(0, "secret1")
        type(1, "recovery-pw")
        type(2, "recovery-pw")
        // The vault password was typed first, yet onExport records recovery-pw/secret1, so it
        // takes the recovery password first; closed follows, so a successful export also dismisses
        // the dialog.
        compose.onNodeWithText("Export").performClick()
        // Two nodes carry this text at first; after the first is clicked and the text typed,
        // exactly one must remain for onNodeWithText.
        compose.onAllNodesWithText("Erase all data")[0].performClick()
        type(3, "RESET TELENAV")
        compose.onNodeWithText("Erase all data").performClick()
        assertEquals(listOf("recovery-pw/secret1", "closed", "reset"), calls)
    }
}
