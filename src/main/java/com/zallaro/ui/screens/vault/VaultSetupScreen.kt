/*
 * Shows the vault setup panel in one of two modes: a form that creates a vault, or a restore panel
 * that imports a recovery kit. The typed password and confirmation stay in local state until the
 * create button hands both to onCreateVault. The restore path opens RecoveryImportDialog, which
 * passes its result to onPickRecoveryKitImport. The caller owns busy and message: busy disables
 * every button and field on the panel, and message shows as a status line until onClearMessage
 * runs.
 */
package com.zallaro.ui.screens.vault

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zallaro.ui.components.DarkPanel
import com.zallaro.ui.components.LogoMark
import com.zallaro.ui.components.PrimaryTelegramButton
import com.zallaro.ui.components.RecoveryImportDialog
import com.zallaro.ui.components.SecondaryTelegramButton
import com.zallaro.ui.components.StatusMessage
import com.zallaro.ui.components.TelegramTextField
import com.zallaro.ui.theme.telegramBg
import com.zallaro.ui.theme.telegramBlue
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramText

@Composable
fun VaultSetupScreen(
    busy: Boolean,
    message: String?,
    startInRestoreMode: Boolean = false,
    onCreateVault: (String, String) -> Unit,
    onPickRecoveryKitImport: (String, String) -> Unit,
    onClearMessage: () -> Unit,
    onBackToWelcome: (() -> Unit)? = null
) {
    // Both secrets use remember rather than rememberSaveable, so they are never written to saved
    // instance state and come back empty after the activity is recreated, while mode survives.
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    // The dialog flag is also plain remember, so a recreated screen starts with the dialog closed
    // unless the effect below reopens it.
    var showRecoveryImport by remember { mutableStateOf(false) }
    // The initial mode comes from startInRestoreMode only on first composition. After that, user
    // clicks and the effect below drive mode, not the parameter.
    var mode by rememberSaveable {
        mutableStateOf(if (startInRestoreMode) VaultSetupMode.Restore else VaultSetupMode.Create)
    }

    // Opening straight into restore mode also shows the import dialog right away.
    LaunchedEffect(startInRestoreMode) {
        // The effect is keyed on the flag, so it runs on first composition and again whenever the
        // flag changes. A false value does nothing, which leaves a mode the user picked in place.
        if (startInRestoreMode) {
            mode = VaultSetupMode.Restore
            showRecoveryImport = true
        }
    }

    // imePadding comes after the safe-drawing insets, so the centered panel is pushed above the
    // soft keyboard when a password field has focus.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(listOf(Color(0xFFEAF6FF), telegramBg, Color.White))
            )
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        DarkPanel(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                LogoMark(size = 74.dp)
                Text(
                    text = if (mode == VaultSetupMode.Restore) "Restore TeleNav" else "Create Vault Password",
                    color = telegramText,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (mode == VaultSetupMode.Restore)
                        "Import your recovery kit, then log in to Telegram again to scan encrypted uploads."
                    else
                        "This password protects your local encryption keys.",
                    color = telegramSubtext,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )

                // Restore mode shows no text fields at all; the recovery kit dialog is the only
                // way to enter data in this mode.
                if (mode == VaultSetupMode.Restore) {
                    PrimaryTelegramButton(
                        text = "Import Recovery Kit",
                        onClick = {
                            showRecoveryImport = true
                        },
                        enabled = !busy
                    )
                    // This only changes mode. The fields keep whatever password and confirmation
                    // were already in memory.
                    SecondaryTelegramButton(
                        text = "Create New Vault Instead",
                        onClick = { mode = VaultSetupMode.Create },
                        enabled = !busy
                    )
                } else {
                    TelegramTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = "Vault password or PIN",
                        enabled = !busy,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                    TelegramTextField(
                        value = confirmation,
                        onValueChange = { confirmation = it },
                        label = "Confirm password or PIN",
                        enabled = !busy,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                    // The raw strings go to onCreateVault without any comparison here. Both fields
                    // are then cleared right away, whatever the callback does, so a rejected
                    // attempt needs the user to type both again. The "Creating..." label only
                    // shows while the button is disabled.
                    PrimaryTelegramButton(
                        text = if (busy) "Creating..." else "Create Vault",
                        onClick = {
                            onCreateVault(password, confirmation)
                            password = ""
                            confirmation = ""
                        },
                        enabled = !busy
                    )
                    // One click both switches to restore mode and opens the dialog, so the user
                    // does not have to press the restore panel's import button as a second step.
                    SecondaryTelegramButton(
                        text = "Import Recovery Kit",
                        onClick = {
                            mode = VaultSetupMode.Restore
                            showRecoveryImport = true
                        },
                        enabled = !busy
                    )
                }

                // The back button appears only when the caller supplies a callback; a null value
                // hides it.
                if (onBackToWelcome != null) {
                    SecondaryTelegramButton(
                        text = "Back to Welcome",
                        onClick = onBackToWelcome,
                        enabled = !busy
                    )
                }

                // This is a fixed label. Nothing in this screen chooses or checks a cipher.
                Text(
                    text = "AES-256-GCM",
                    color = telegramBlue.copy(alpha = 0.9f),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold
                )

                // The message stays on screen until the caller sets it back to null, usually in
                // response to onClearMessage.
                if (message != null) {
                    StatusMessage(message = message, onClear = onClearMessage)
                }
            }
        }
    }

    // The dialog sits outside the Box, so the panel's padding and insets do not apply to it.
    // Dismissing it only hides it and leaves mode set to Restore. The import callback is passed
    // through unchanged, and this screen never clears showRecoveryImport after an import. busy is
    // not passed to the dialog.
    if (showRecoveryImport) {
        RecoveryImportDialog(
            onDismiss = { showRecoveryImport = false },
            onImport = onPickRecoveryKitImport
        )
    }
}
