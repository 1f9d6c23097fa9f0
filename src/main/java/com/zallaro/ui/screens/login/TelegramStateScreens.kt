/*
 * These composables draw Telegram login steps: a two-step password prompt, a confirmation-code
 * prompt, a notice when the runtime is unavailable, and a ready screen with no content. Each one
 * puts its content inside TelegramSetupShell with a "Help" trailing label. Typed text lives in
 * local remembered state, and the caller sees it only through the submit callback. The field is
 * cleared right after the text is handed over. The caller's busy flag disables inputs and buttons
 * and swaps the button labels while a check runs.
 */
package com.zallaro.ui.screens.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.zallaro.ui.components.AppCard
import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.GradientButton
import com.zallaro.ui.components.TelegramTextField
import com.zallaro.ui.theme.telegramDanger
import com.zallaro.ui.theme.telegramPrimary

@Composable
fun TwoFactorPasswordScreen(
    busy: Boolean,
    onSubmitTwoFactor: (String) -> Unit
) {
    // The password is held here rather than in TwoFactorCard, so the card only displays the value
    // and reports changes through callbacks.
    var password by remember { mutableStateOf("") }
    TelegramSetupShell(
        trailingLabel = "Help"
    ) {
        // Submit passes the current password and then empties the field, so after a failed check
        // the user starts again from a blank field.
        TwoFactorCard(
            password = password,
            busy = busy,
            onPasswordChanged = { password = it },
            onSubmit = {
                onSubmitTwoFactor(password)
                password = ""
            }
        )
    }
}

@Composable
private fun TwoFactorCard(
    password: String,
    busy: Boolean,
    onPasswordChanged: (String) -> Unit,
    onSubmit: () -> Unit
) {
    StepHeader(
        title = "Enter Telegram password",
        subtitle = "Your Telegram account has two-step verification enabled."
    )
    AppCard(cornerRadius = 24.dp) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // PasswordVisualTransformation only masks what is drawn on screen; the value passed to
            // the callbacks is the plain typed text.
            TelegramTextField(
                value = password,
                onValueChange = onPasswordChanged,
                label = "Telegram 2FA password",
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            LoadingLine(busy = busy, text = "Checking Telegram password...")
            // A whitespace-only password such as "   " keeps the button disabled. A password with
            // leading or trailing spaces is still sent exactly as typed.
            GradientButton(
                text = if (busy) "Checking..." else "Continue",
                onClick = onSubmit,
                enabled = !busy && password.isNotBlank(),
                glyph = AppGlyph.Lock
            )
        }
    }
}

@Composable
fun OtpVerificationScreen(
    busy: Boolean,
    phoneNumber: String,
    message: String?,
    messageIsError: Boolean,
    onSubmitOtp: (String) -> Unit,
    onResendOtp: () -> Unit
) {
    var code by remember { mutableStateOf("") }
    TelegramSetupShell(
        trailingLabel = "Help"
    ) {
        // ifBlank falls back to "your phone" when phoneNumber is empty or only spaces.
        StepHeader(
            title = "Enter confirmation code",
            subtitle = "Telegram sent a code to ${phoneNumber.ifBlank { "your phone" }}."
        )
        AppCard(cornerRadius = 24.dp) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Every non-digit character is dropped on each change, so pasting "12-34 5" stores
                // "12345". Char::isDigit also accepts non-ASCII digits, and the length is not
                // capped.
                TelegramTextField(
                    value = code,
                    onValueChange = { value -> code = value.filter(Char::isDigit) },
                    label = "Confirmation code",
                    enabled = !busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                InlineMessage(message, messageIsError)
                LoadingLine(busy = busy, text = "Checking confirmation code...")
                // Because the filter leaves only digits, isNotBlank here just means at least one
                // digit has been entered.
                GradientButton(
                    text = if (busy) "Checking..." else "Verify",
                    onClick = {
                        onSubmitOtp(code)
                        code = ""
                    },
                    enabled = !busy && code.isNotBlank(),
                    glyph = AppGlyph.Check
                )
                // Resend is blocked while busy, and it leaves any partly typed code in place.
                TextButton(onClick = onResendOtp, enabled = !busy, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("Resend code", color = telegramPrimary, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

@Composable
fun RuntimeUnavailableScreen(reason: String) {
    TelegramSetupShell(
        trailingLabel = "Help"
    ) {
        StepHeader(
            title = "Telegram runtime unavailable",
            subtitle = "TDLib must be available before login can continue."
        )
        AppCard(cornerRadius = 24.dp) {
            // The reason string from the caller is shown as given, in the danger colour.
            Text(
                text = reason,
                modifier = Modifier.padding(18.dp),
                color = telegramDanger,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun TelegramReadyScreen() {
    // The content lambda is empty, so this screen shows only the shell.
    TelegramSetupShell(
        trailingLabel = "Help"
    ) {
    }
}
