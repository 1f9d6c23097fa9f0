/*
 * Three confirmation dialogs for recovery export, recovery import and factory reset, each keeping
 * its typed input in local Compose state. Export and import check their fields on the confirm
 * click and show the first failing rule as an error line. When every check passes, they hand the
 * passwords to the caller's callback and then call onDismiss. Factory reset instead keeps its
 * confirm button disabled until the typed phrase matches. No dialog performs the export, import or
 * reset itself; that work belongs to the callbacks.
 */
package com.zallaro.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zallaro.ui.theme.telegramDanger
import com.zallaro.ui.theme.telegramSubtext

/**
 * The recovery-password minimum, shared by export and import; a length of exactly 8 passes and 7
 * fails, counted in Kotlin String characters.
 */
private const val MIN_RECOVERY_PASSWORD_LENGTH = 8

/**
 * Used only by the import dialog for the new vault password; "secret" (6 characters) is accepted.
 */
private const val MIN_VAULT_PASSWORD_LENGTH = 6

/**
 * Compared case-sensitively after trimming, so surrounding spaces are tolerated but lowercase
 * input never matches.
 */
private const val FACTORY_RESET_PHRASE = "RESET TELENAV"

/**
 * Gathers the current vault password plus a new recovery password typed twice, and calls onExport
 * only after all three pass the checks.
 */
@Composable
fun RecoveryExportDialog(
    onDismiss: () -> Unit,
    onExport: (String, String) -> Unit,
) {
    // These values use remember rather than rememberSaveable, so they last across recompositions
    // but start empty whenever the dialog leaves the composition and is shown again.
    var vaultPassword by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    // The error is set only on a confirm click and stays unchanged while the user edits fields,
    // until the next click replaces it.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Export recovery kit") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text("Confirm your vault password, then protect the recovery kit with a new password.", style = MaterialTheme.typography.bodySmall)
                TelegramTextField(vaultPassword, { vaultPassword = it }, "Vault password", modifier = Modifier.padding(top = 12.dp), visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                TelegramTextField(password, { password = it }, "Recovery password", modifier = Modifier.padding(top = 8.dp), visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                TelegramTextField(confirmation, { confirmation = it }, "Confirm recovery password", modifier = Modifier.padding(top = 8.dp), visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when {
                        // The when stops at the first failing rule, so a blank vault password plus
                        // a 3-character recovery password reports only the vault message. The
                        // vault password is checked only for being non-blank here; the callback
                        // receives it for any further checking.
                        vaultPassword.isBlank() -> error = "Enter your vault password."
                        password.length < MIN_RECOVERY_PASSWORD_LENGTH -> error = "Use at least 8 characters."
                        password != confirmation -> error = "Recovery passwords do not match."
                        else -> {
                            // The argument order is (recovery password, vault password). The
                            // dialog closes right after the call, so any failure inside onExport
                            // cannot be shown in this dialog.
                            onExport(password, vaultPassword)
                            onDismiss()
                        }
                    }
                },
                content = { TelegramDialogActionText("Export") },
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = { TelegramDialogActionText("Cancel", contentColor = telegramSubtext) }) },
    )
}

/**
 * The destructive confirm stays unavailable until the user types FACTORY_RESET_PHRASE exactly.
 */
@Composable
fun FactoryResetDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    var confirmation by remember { mutableStateOf("") }
    // This is recomputed on every recomposition from the current text. For example, "  RESET
    // TELENAV " counts as confirmed, while "reset telenav" does not.
    val confirmed = confirmation.trim() == FACTORY_RESET_PHRASE
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Factory reset") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text("This deletes the local vault key, Telegram session, TDLib cache, and temporary files. Export a recovery kit first or uploaded files may become unrecoverable.", style = MaterialTheme.typography.bodySmall)
                TelegramTextField(confirmation, { confirmation = it }, "Type $FACTORY_RESET_PHRASE", modifier = Modifier.padding(top = 12.dp))
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (confirmed) {
                        // The enabled flag already blocks clicks, and the if in onClick repeats
                        // the same check as a second guard. onConfirm runs before the dialog is
                        // dismissed.
                        onConfirm()
                        onDismiss()
                    }
                },
                enabled = confirmed,
                content = { TelegramDialogActionText("Erase all data", fontWeight = FontWeight.Bold, contentColor = telegramDanger) },
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = { TelegramDialogActionText("Cancel", contentColor = telegramSubtext) }) },
    )
}

/**
 * Takes the recovery password and a new vault password typed twice, then passes both to onImport
 * once they pass the checks.
 */
@Composable
fun RecoveryImportDialog(
    onDismiss: () -> Unit,
    onImport: (String, String) -> Unit,
) {
    // The field state follows the same remember lifetime as the export dialog, so reopening this
    // dialog clears all three fields.
    var recoveryPassword by remember { mutableStateOf("") }
    var newVaultPassword by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Import recovery kit") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text("Import restores the vault key on this device. After import, log in to Telegram again to scan encrypted uploads.", style = MaterialTheme.typography.bodySmall)
                TelegramTextField(recoveryPassword, { recoveryPassword = it }, "Recovery password", modifier = Modifier.padding(top = 12.dp), visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                TelegramTextField(newVaultPassword, { newVaultPassword = it }, "New vault password", modifier = Modifier.padding(top = 8.dp), visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                TelegramTextField(confirmation, { confirmation = it }, "Confirm new vault password", modifier = Modifier.padding(top = 8.dp), visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when {
                        // The checks run in order: recovery length first, then new-password
                        // length, then whether the two new entries match. A 7-character recovery
                        // password therefore hides any vault-password problem until it is fixed.
                        recoveryPassword.length < MIN_RECOVERY_PASSWORD_LENGTH -> error = "Recovery password must be at least 8 characters."
                        newVaultPassword.length < MIN_VAULT_PASSWORD_LENGTH -> error = "Use at least 6 characters for the vault password."
                        newVaultPassword != confirmation -> error = "Vault passwords do not match."
                        else -> {
                            // The argument order is (recovery password, new vault password), and
                            // the dialog closes whatever onImport does.
                            onImport(recoveryPassword, newVaultPassword)
                            onDismiss()
                        }
                    }
                },
                content = { TelegramDialogActionText("Import") },
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = { TelegramDialogActionText("Cancel", contentColor = telegramSubtext) }) },
    )
}
