/*
 * Draws the locked-vault screen as one centered column of logo, titles, password field, unlock
 * button, optional fingerprint button, security notice and optional status message. The password
 * text and its visibility flag are MutableState owned by the caller, so the field writes into them
 * directly and the caller sees each edit. The busy flag disables input and buttons and changes the
 * unlock label, while callbacks hand the password, fingerprint request and message dismissal back
 * out.
 */
package com.zallaro.ui.screens.vault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallaro.ui.components.StatusMessage
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramText

/**
 * Apart from the two MutableState fields, each parameter is a fixed value captured at
 * construction, so a changed busy flag or message needs a new instance.
 */
internal class UnlockScreenContent(
    private val busy: Boolean,
    private val onUnlock: (String) -> Unit,
    private val biometricEnabled: Boolean,
    private val biometricAvailable: Boolean,
    private val onBiometricUnlock: () -> Unit,
    private val showStatusMessage: Boolean,
    private val message: String?,
    private val onClearMessage: () -> Unit,
    private val password: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LogoTile()
            Spacer(Modifier.height(18.dp))
            Text(
                text = "Vault Locked",
                color = telegramText,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "TeleNav",
                color = telegramSubtext,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Enter your vault password or use another\nmethod to continue",
                color = Color(0xFF586176),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(22.dp))
            LockPasswordField(
                password = password.value,
                onPasswordChange = { password.value = it },
                passwordVisible = passwordVisible.value,
                onTogglePasswordVisibility = { passwordVisible.value = !passwordVisible.value },
                enabled = !busy
            )
            Spacer(Modifier.height(14.dp))
            UnlockButton(
                if (busy) "Unlocking..." else "Unlock",
                enabled = !busy,
                onClick = {
                    onUnlock(password.value)
                    password.value = ""
                }
            )
            // With biometrics off, the fingerprint button and divider are skipped and a 16 dp
            // spacer keeps the gap before the notice.
            if (biometricEnabled) {
                Spacer(Modifier.height(14.dp))
                FingerprintButton(
                    text = if (biometricAvailable) "Unlock with Fingerprint" else "Fingerprint Unavailable",
                    enabled = !busy && biometricAvailable,
                    onClick = onBiometricUnlock
                )
                Spacer(Modifier.height(16.dp))
                OrDivider()
            } else {
                Spacer(Modifier.height(16.dp))
            }
            Spacer(Modifier.height(14.dp))
            SecurityNotice()
            if (showStatusMessage) {
                Spacer(Modifier.height(14.dp))
                // orEmpty turns a null message into empty text, so showStatusMessage alone decides
                // whether the message appears.
                StatusMessage(message.orEmpty(), onClearMessage)
            }
        }
    }
}
