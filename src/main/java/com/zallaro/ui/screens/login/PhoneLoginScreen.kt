/*
 * Renders a phone-number login step: PhoneLoginScreen keeps the number being typed in local state
 * and hands it to the caller on submit, while PhoneLoginCard lays out the title, an optional
 * credentials row, the input field, status text and the Continue button. PhoneNumberField always
 * reports values as "+91" followed by up to ten digits, and both the field and the card's enable
 * check strip that prefix before counting digits. The caller owns busy, message and
 * submittedPhoneNumber and the screen only reads them. A non-blank submittedPhoneNumber replaces
 * whatever the user has typed.
 */
package com.zallaro.ui.screens.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zallaro.ui.components.AppCard
import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.AppIcon
import com.zallaro.ui.components.SoftIconBubble
import com.zallaro.ui.theme.telegramBorder
import com.zallaro.ui.theme.telegramPrimary
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramText

@Composable
fun PhoneLoginScreen(
    busy: Boolean,
    apiConfigured: Boolean,
    submittedPhoneNumber: String,
    message: String?,
    messageIsError: Boolean,
    onSubmitPhone: (String) -> Unit,
    onEditApiCredentials: (() -> Unit)? = null
) {
    // remember has no key, so submittedPhoneNumber seeds the field only on first composition;
    // later values arrive only through the effect below.
    var phone by remember { mutableStateOf(submittedPhoneNumber) }
    // The effect reruns whenever submittedPhoneNumber changes and copies it in only when it is
    // non-blank, so a caller resetting it to blank leaves the typed number in place.
    LaunchedEffect(submittedPhoneNumber) {
        if (submittedPhoneNumber.isNotBlank()) {
            phone = submittedPhoneNumber
        }
    }
    TelegramSetupShell(
        trailingLabel = "Help"
    ) {
        // Edits are trimmed before they are stored, and submit sends the stored string unchanged,
        // including its +91 prefix when it came from the field.
        PhoneLoginCard(
            phone = phone,
            apiConfigured = apiConfigured,
            busy = busy,
            message = message,
            messageIsError = messageIsError,
            onPhoneChanged = { phone = it.trim() },
            onSubmit = { onSubmitPhone(phone) },
            onEditApiCredentials = onEditApiCredentials
        )
    }
}

@Composable
private fun PhoneLoginCard(
    phone: String,
    apiConfigured: Boolean,
    busy: Boolean,
    message: String?,
    messageIsError: Boolean,
    onPhoneChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onEditApiCredentials: (() -> Unit)? = null
) {
    AppCard(
        Modifier.fillMaxWidth(),
        24.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Login with Phone Number", color = telegramText, fontSize = 20.sp, lineHeight = 24.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "We'll send you a confirmation code\nvia Telegram.",
                color = telegramSubtext,
                fontSize = 13.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The edit row appears only when credentials are configured and a handler was passed;
            // if either is missing, the row is hidden.
            if (apiConfigured && onEditApiCredentials != null) {
                ApiCredentialsEditRow(onEditApiCredentials)
            }
            // While busy, the field stops accepting edits, so the number stays as submitted until
            // busy clears.
            PhoneNumberField(value = phone, onValueChange = onPhoneChanged, enabled = !busy)
            InlineMessage(message, messageIsError)
            LoadingLine(busy = busy, text = "Requesting Telegram confirmation code...")
            // Continue needs at least six digits after the +91 prefix: "+91123456" gives 6 and
            // enables it, while "+9112345" gives 5 and keeps it disabled. There is no upper check
            // here; the field itself caps input at ten digits.
            ContinueButton(
                text = if (busy) "Sending Code..." else "Continue",
                enabled = !busy && phone.removePrefix("+91").filter(Char::isDigit).length >= 6,
                onClick = onSubmit
            )
            InlineFeatureStrip()
        }
    }
    // InfoCard and TermsText are emitted after the card, as siblings in the enclosing shell
    // content rather than inside the card's column.
    InfoCard(AppGlyph.Cloud, "Why TeleNav?", "Secure, private and unlimited cloud storage for your files.")
    TermsText()
}

@Composable
private fun PhoneNumberField(value: String, onValueChange: (String) -> Unit, enabled: Boolean) {
    // The display strips a leading "+91" and then keeps digits only, capped at ten. A value
    // without that exact prefix keeps all its digits, so "919876543210" shows as "9198765432".
    val digits = value.removePrefix("+91").filter(Char::isDigit)
    val localNumber = digits.take(10)
    // The border fades to 55% alpha when disabled; the fill colour stays the same either way.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(18.dp),
        color = Color.White.copy(alpha = 0.84f),
        border = BorderStroke(1.dp, if (enabled) telegramBorder else telegramBorder.copy(alpha = 0.55f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 10.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The flag, the fixed +91 label and the rotated glyph form a static prefix; only the
            // text field after the divider is editable.
            IndiaFlag(Modifier.size(width = 24.dp, height = 16.dp))
            Spacer(Modifier.width(8.dp))
            Text("+91", color = telegramText, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(4.dp))
            AppIcon(
                AppGlyph.Back,
                telegramSubtext,
                Modifier.size(13.dp).graphicsLayer(rotationZ = -90f)
            )
            Spacer(Modifier.width(8.dp))
            Box(Modifier.width(1.dp).height(30.dp).background(telegramBorder))
            Spacer(Modifier.width(8.dp))
            // The text field edits only the national part; each change is filtered to digits, cut
            // to ten and re-prefixed, so pasting "98765 43210 99" emits "+919876543210".
            BasicTextField(
                value = localNumber,
                onValueChange = { next ->
                    // Keep at most 10 national digits behind the +91 country code.
                    val nextDigits = next.filter(Char::isDigit).take(10)
                    onValueChange("+91$nextDigits")
                },
                modifier = Modifier.weight(1f),
                enabled = enabled,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                cursorBrush = SolidColor(telegramPrimary),
                textStyle = MaterialTheme.typography.titleMedium.copy(
                    color = telegramText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                ),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only for an empty number. inner() is still called
                        // after it, so the cursor draws on top of the placeholder.
                        if (localNumber.isEmpty()) {
                            Text("Phone Number", color = telegramSubtext, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                        inner()
                    }
                }
            )
        }
    }
}

@Composable
private fun ApiCredentialsEditRow(onEditApiCredentials: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFFF8F4FF),
        border = BorderStroke(1.dp, Color(0xFF8B5CF6).copy(alpha = 0.28f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SoftIconBubble(AppGlyph.Api, Color(0xFF8B5CF6), Modifier.size(38.dp), 20.dp, 14.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("API credentials saved", color = telegramSubtext, fontSize = 11.sp, fontWeight = FontWeight.Black)
                Text("Update API ID or Hash", color = telegramText, fontSize = 14.sp, fontWeight = FontWeight.Black)
            }
            // The row only forwards the tap; what the edit leads to is decided by the caller.
            TextButton(onClick = onEditApiCredentials) {
                Text("Edit", color = telegramPrimary, fontWeight = FontWeight.Black)
            }
        }
    }
}

@Composable
private fun TermsText() {
    Text(
        text = buildAnnotatedString {
            append("By continuing, you agree to our\n")
            // Only the two policy phrases get the primary colour, through span styles; the rest of
            // the text uses the Text colour. They are styled text with no click handling here.
            withStyle(SpanStyle(color = telegramPrimary)) { append("Terms of Service") }
            append(" and ")
            withStyle(SpanStyle(color = telegramPrimary)) { append("Privacy Policy") }
        },
        modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
        color = telegramSubtext,
        fontSize = 12.sp,
        lineHeight = 17.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun IndiaFlag(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The corner radius scales with height at 15%, so at the field's 24×16 dp it is 2.4 dp.
        val cornerRadius = CornerRadius(size.height * 0.15f)
        // Layers are drawn in order: a white rounded base, then the top band, a plain middle band
        // and the bottom band, each one third of the height (about 5.33 dp at 16 dp).
        drawRoundRect(color = Color.White, size = size, cornerRadius = cornerRadius)
        drawRoundRect(color = Color(0xFFFFA51F), size = Size(size.width, size.height / 3f), cornerRadius = cornerRadius)
        // The rounded inner corners of the top and bottom bands expose white, which matches this
        // middle band, so only the flag's outer corners look rounded.
        drawRect(color = Color.White, topLeft = Offset(0f, size.height / 3f), size = Size(size.width, size.height / 3f))
        drawRoundRect(color = Color(0xFF149447), topLeft = Offset(0f, size.height / 3f * 2f), size = Size(size.width, size.height / 3f), cornerRadius = cornerRadius)
        // The centre dot's radius is 9% of the height, which is 1.44 dp at 16 dp.
        drawCircle(Color(0xFF1A4AA5), radius = size.height * 0.09f, center = Offset(size.width / 2f, size.height / 2f))
    }
}
