/*
 * Renders the step where the user enters a Telegram API ID and API hash. ApiCredentialsScreen
 * keeps the typed values as local state and passes them to ApiCredentialCard, which lays out the
 * header, the card and its fields. Edits come back up through callbacks that filter or trim the
 * text before storing it, and the submit button hands the current pair to onSubmitApi. The caller
 * owns the busy, configured and message values, and this screen only reflects them: while busy,
 * both fields and the button are disabled. Once credentials are configured, the button also
 * enables with a blank hash, which matches the placeholder telling the user the saved hash is
 * kept.
 */
package com.zallaro.ui.screens.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zallaro.ui.components.AppCard
import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.AppIcon
import com.zallaro.ui.components.SoftIconBubble
import com.zallaro.ui.theme.telegramBg
import com.zallaro.ui.theme.telegramBorder
import com.zallaro.ui.theme.telegramPrimary
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramText

/**
 * Stateful entry point. It holds the in-progress ID, hash and hash visibility, and submits them
 * only when onSubmitApi is called. It never writes savedApiId back, so the caller decides what is
 * persisted.
 */
@Composable
fun ApiCredentialsScreen(
    busy: Boolean,
    apiConfigured: Boolean,
    submittedPhoneNumber: String,
    savedApiId: String,
    message: String,
    messageIsError: Boolean,
    onSubmitApi: (String, String) -> Unit,
    onEditPhoneNumber: (() -> Unit)? = null
) {
    // remember reads savedApiId only on first composition, so a saved ID that arrives later would
    // be ignored without the LaunchedEffect below.
    var apiId by remember { mutableStateOf(savedApiId) }
    // The hash always starts empty and is never prefilled. With apiConfigured set, an empty hash
    // is what asks the caller to keep the stored one.
    var apiHash by remember { mutableStateOf("") }
    var showApiHash by remember { mutableStateOf(false) }

    // Keyed on savedApiId, so it reruns each time the saved value changes. The blank check keeps
    // whatever the user typed if the saved value turns empty. Example: savedApiId going from "" to
    // "12345" fills the field with "12345", while going back to "" leaves the field as it is.
    LaunchedEffect(savedApiId) {
        if (savedApiId.isNotBlank()) {
            apiId = savedApiId
        }
    }

    TelegramSetupShell(
        trailingLabel = "English",
        logoSize = 82.dp
    ) {
        // The ID callback keeps digits only, so pasting "12 34a5" stores "12345". The hash
        // callback trims on every edit, so " abc " is stored as "abc", and a trailing space is
        // dropped as soon as it is typed.
        ApiCredentialCard(
            apiId = apiId,
            apiHash = apiHash,
            apiConfigured = apiConfigured,
            showApiHash = showApiHash,
            submittedPhoneNumber = submittedPhoneNumber,
            busy = busy,
            message = message,
            messageIsError = messageIsError,
            onApiIdChanged = { value -> apiId = value.filter { it.isDigit() } },
            onApiHashChanged = { value -> apiHash = value.trim() },
            onToggleApiHashVisibility = { showApiHash = !showApiHash },
            onEditPhoneNumber = onEditPhoneNumber,
            onSubmit = { onSubmitApi(apiId, apiHash) }
        )
    }
}

@Composable
private fun ApiCredentialCard(
    apiId: String,
    apiHash: String,
    apiConfigured: Boolean,
    showApiHash: Boolean,
    submittedPhoneNumber: String,
    busy: Boolean,
    message: String,
    messageIsError: Boolean,
    onApiIdChanged: (String) -> Unit,
    onApiHashChanged: (String) -> Unit,
    onToggleApiHashVisibility: () -> Unit,
    onEditPhoneNumber: (() -> Unit)?,
    onSubmit: () -> Unit
) {
    // The ID is always required, but the hash only before first setup. Example: with ID "123" and
    // a blank hash, submit is allowed when apiConfigured is true and blocked when it is false. The
    // ID filter means apiId is either empty or all digits here.
    val canSubmit = apiId.isNotBlank() && (apiHash.isNotBlank() || apiConfigured)
    // busy is checked first, so "Checking..." wins even when credentials are already configured.
    val buttonLabel = when {
        busy -> "Checking..."
        apiConfigured -> "Update API Credentials"
        else -> "Save API Credentials"
    }

    // The header sits above the card rather than inside it, and its title and sentence switch
    // wording on the same apiConfigured flag.
    ApiStepHeader(
        title = if (apiConfigured) "Telegram API credentials" else "Set up Telegram API",
        isUpdate = apiConfigured
    )

    AppCard(
        Modifier.fillMaxWidth(),
        24.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            InlineFeatureStrip(api = true)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(telegramBorder.copy(alpha = 0.64f))
            )
            // The phone row is shown only when a number was already submitted. Its Edit button
            // depends separately on whether onEditPhoneNumber is non-null.
            if (submittedPhoneNumber.isNotBlank()) {
                PhoneEditRow(
                    phoneNumber = submittedPhoneNumber,
                    onEditPhoneNumber = onEditPhoneNumber
                )
            }
            // The Number keyboard only shapes input on screen. Non-digits that arrive by paste are
            // still removed by onApiIdChanged.
            CredentialField(
                value = apiId,
                onValueChange = onApiIdChanged,
                label = "API ID",
                placeholder = "Enter your API ID",
                glyph = AppGlyph.Api,
                accent = telegramPrimary,
                enabled = !busy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                )
            )
            // PasswordVisualTransformation masks the display only, and apiHash still holds the
            // plain text. The trailing label flips between "Show" and "Hide" to match the current
            // state.
            CredentialField(
                value = apiHash,
                onValueChange = onApiHashChanged,
                label = "API Hash",
                placeholder = if (apiConfigured) "Leave blank to keep saved hash" else "Enter your API Hash",
                glyph = AppGlyph.Key,
                accent = Color(0xFF8B5CF6),
                enabled = !busy,
                visualTransformation = if (showApiHash) VisualTransformation.None else PasswordVisualTransformation(),
                trailingActionLabel = if (showApiHash) "Hide" else "Show",
                onTrailingClick = onToggleApiHashVisibility
            )
            // Both of these take the caller's values directly. The message text and its error flag
            // come straight from ApiCredentialsScreen's parameters.
            InlineMessage(message = message, isError = messageIsError)
            LoadingLine(busy, "Checking Telegram API credentials...")
            // Disabled while busy even when canSubmit is true, so a second submit cannot start
            // while a check is running.
            ApiGradientButton(
                text = buttonLabel,
                enabled = canSubmit && !busy,
                onClick = onSubmit
            )
            SecureNote()
            DataControlCard()
        }
    }
}

@Composable
private fun PhoneEditRow(
    phoneNumber: String,
    onEditPhoneNumber: (() -> Unit)?
) {
    // Shows the number that was already submitted, read-only, with an optional way back to edit
    // it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFFF4FAFF),
        border = BorderStroke(1.dp, telegramBorder.copy(alpha = 0.72f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SoftIconBubble(glyph = AppGlyph.Phone, tint = telegramPrimary, modifier = Modifier.size(38.dp), iconSize = 20.dp, cornerRadius = 14.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the icon and button. A long
            // number ellipsizes on one line instead of pushing the Edit button out of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Phone number", color = telegramSubtext, fontSize = 11.sp, fontWeight = FontWeight.Black, lineHeight = 14.sp)
                Text(
                    text = phoneNumber,
                    color = telegramText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 19.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // With no callback, the row shows the number without any way to change it.
            if (onEditPhoneNumber != null) {
                TextButton(onClick = onEditPhoneNumber) {
                    Text("Edit", color = telegramPrimary, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

@Composable
private fun ApiStepHeader(title: String, isUpdate: Boolean) {
    // The URI handler is read during composition so the click lambda below can use it later.
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier.padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = telegramText, fontSize = 20.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 24.sp)
        // The link annotation is pushed before the underline style, so the two pops close the
        // style first and then the annotation. This leaves the trailing "." plain.
        val annotated = buildAnnotatedString {
            append(if (isUpdate) "Update your API ID and Hash from " else "Enter your API ID and API Hash from ")
            pushStringAnnotation(tag = "URL", annotation = "https://my.telegram.org/apps")
            pushStyle(SpanStyle(color = telegramPrimary, textDecoration = TextDecoration.Underline))
            append("my.telegram.org")
            pop()
            pop()
            append(".")
        }
        // clickable is applied to the whole Text, so a tap anywhere on the sentence opens the
        // page, not only on the underlined part.
        Text(
            text = annotated,
            modifier = Modifier
                .padding(horizontal = 18.dp)
                .clickable { uriHandler.openUri("https://my.telegram.org/apps") },
            color = telegramSubtext,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }
}

/**
 * Shared layout for both credential inputs: an accent-colored label above an outlined single-line
 * field. It keeps no state and shows whatever value it is given.
 */
@Composable
private fun CredentialField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    glyph: AppGlyph,
    accent: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    trailingActionLabel: String? = null,
    onTrailingClick: (() -> Unit)? = null
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 16.sp
        )
        // Fixed at 52dp high, together with singleLine, so both fields keep the same size whatever
        // their content.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = enabled,
            textStyle = MaterialTheme.typography.titleMedium.copy(
                color = telegramText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            ),
            placeholder = {
                Text(
                    text = placeholder,
                    color = telegramSubtext,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            },
            leadingIcon = {
                SoftIconBubble(
                    glyph = glyph,
                    tint = accent,
                    modifier = Modifier.size(38.dp),
                    iconSize = 20.dp,
                    cornerRadius = 13.dp
                )
            },
            trailingIcon = {
                if (trailingActionLabel != null && onTrailingClick != null) {
                    // The text action appears only when both a label and a click handler are
                    // given. Otherwise an info icon fills the slot, so the API ID field shows the
                    // icon and the hash field shows Show/Hide.
                    Text(
                        text = trailingActionLabel,
                        color = accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier
                            .clickable(onClick = onTrailingClick)
                            .padding(end = 4.dp)
                    )
                } else {
                    AppIcon(glyph = AppGlyph.Info, tint = accent, modifier = Modifier.size(22.dp))
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = telegramText,
                unfocusedTextColor = telegramText,
                focusedContainerColor = Color.White.copy(alpha = 0.84f),
                unfocusedContainerColor = Color.White.copy(alpha = 0.84f),
                disabledContainerColor = telegramBg.copy(alpha = 0.5f),
                cursorColor = accent,
                focusedBorderColor = accent,
                unfocusedBorderColor = accent.copy(alpha = 0.32f)
            )
        )
    }
}

/**
 * A full-width submit button whose look follows enabled. Clicks and the disabled state are handled
 * by the Surface, not by the Row that draws the gradient.
 */
@Composable
private fun ApiGradientButton(text: String, onClick: () -> Unit, enabled: Boolean) {
    // The Surface is transparent, so the rounded gradient painted by the Row inside is what shows.
    // Both use the same 19dp corner radius.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(19.dp),
        color = Color.Transparent
    ) {
        // In the disabled case, two equal stops give a flat border-colored fill while keeping both
        // branches a Brush.
        val brush = if (enabled) Brush.horizontalGradient(
            listOf(
                Color(0xFF15A7FF),
                Color(0xFF0068FF),
                Color(0xFF8B2EFF)
            )
        ) else Brush.horizontalGradient(listOf(telegramBorder, telegramBorder))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(brush, RoundedCornerShape(19.dp))
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppIcon(AppGlyph.Lock, Color.White, Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) pushes the arrow to the far end and lets long labels ellipsize before it.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 21.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The back glyph turned around serves as a forward arrow
            AppIcon(AppGlyph.Back, Color.White, Modifier.size(26.dp).graphicsLayer(rotationZ = 180f))
        }
    }
}

/**
 * Static note with no parameters. Its text does not change with any state on this screen.
 */
@Composable
private fun SecureNote() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppIcon(AppGlyph.Shield, telegramSubtext, Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            "Your credentials are stored securely on your device and never shared.",
            modifier = Modifier.weight(1f),
            color = telegramSubtext,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp
        )
    }
}

/**
 * Static info panel with no parameters or actions, placed last in the card.
 */
@Composable
private fun DataControlCard() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF4F8FE), RoundedCornerShape(20.dp))
            .padding(16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            SoftIconBubble(glyph = AppGlyph.Lock, tint = telegramPrimary, modifier = Modifier.size(58.dp), iconSize = 30.dp, cornerRadius = 22.dp)
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the longer body text wrap within the width left beside the 58dp icon
            // bubble.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Your Data, Your Control", color = telegramText, fontSize = 15.sp, fontWeight = FontWeight.Black, lineHeight = 19.sp)
                Text(
                    "TeleNav never has access to your files or data. Everything stays between you and Telegram.",
                    color = telegramSubtext,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp
                )
            }
        }
    }
}
