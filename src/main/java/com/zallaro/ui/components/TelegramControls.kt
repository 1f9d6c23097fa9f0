/*
 * Compose building blocks that give text fields, buttons and panels one shared look built from the
 * telegram* theme colors. Each function wraps a Material 3 component or a Box and fixes its corner
 * shape, colors and minimum height, leaving the caller only text, callbacks, flags and a modifier.
 * The caller's modifier always comes first in the chain, so fixed sizing such as fillMaxWidth is
 * added after whatever the caller passes.
 */
package com.zallaro.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zallaro.ui.theme.telegramBg
import com.zallaro.ui.theme.telegramBlue
import com.zallaro.ui.theme.telegramBorder
import com.zallaro.ui.theme.telegramPrimary
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramSurface
import com.zallaro.ui.theme.telegramSurfaceRaised
import com.zallaro.ui.theme.telegramText

/**
 * Always fills the available width, because fillMaxWidth is appended after the caller's modifier.
 * The container is the background color at 0.72 alpha, dropping to 0.4 when disabled, so the field
 * stays partly see-through.
 */
@Composable
fun TelegramTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = TextStyle(color = telegramText),
        label = { Text(label, color = telegramSubtext, fontWeight = FontWeight.SemiBold) },
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = telegramText,
            unfocusedTextColor = telegramText,
            focusedContainerColor = telegramBg.copy(alpha = 0.72f),
            unfocusedContainerColor = telegramBg.copy(alpha = 0.72f),
            disabledContainerColor = telegramBg.copy(alpha = 0.4f),
            cursorColor = telegramPrimary,
            focusedBorderColor = telegramBlue,
            unfocusedBorderColor = telegramBorder,
        ),
    )
}

@Composable
fun PrimaryTelegramButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    blue: Boolean = false,
) {
    // Two gradient stops picked by the blue flag; the default pair ends in telegramPrimary so it
    // matches the theme accent.
    val brush = if (blue) {
        listOf(Color(0xFF2563EB), Color(0xFF3B82F6))
    } else {
        listOf(Color(0xFFFFBE35), telegramPrimary)
    }
    // The container is transparent and the content padding is zero so the inner Box's gradient
    // covers the whole button surface; with the default padding a band of the transparent
    // container would show around the gradient.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = if (blue) Color.White else Color(0xFF111821),
            disabledContainerColor = telegramBorder,
            disabledContentColor = telegramSubtext,
        ),
        contentPadding = PaddingValues(),
    ) {
        // When disabled, the gradient becomes a flat telegramBorder pair, matching
        // disabledContainerColor. The Box repeats the 14dp shape so its painted corners line up
        // with the button's. The padding that the Button no longer applies is placed here, after
        // the background, so it sits inside the gradient.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.horizontalGradient(if (enabled) brush else listOf(telegramBorder, telegramBorder)),
                    shape = RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 18.dp, vertical = 15.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The text color comes from the Button's content color: white when blue, dark
            // otherwise, and telegramSubtext when disabled.
            Text(text = text, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun SecondaryTelegramButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    // Unlike the primary button this does not force full width, and its minimum height is 50dp
    // rather than 54dp. Setting danger switches the fill, text and border to the theme error color
    // at alpha 0.10, full strength and 0.45.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (danger) MaterialTheme.colorScheme.error.copy(alpha = 0.10f) else telegramSurfaceRaised,
            contentColor = if (danger) MaterialTheme.colorScheme.error else telegramText,
        ),
        border = BorderStroke(1.dp, if (danger) MaterialTheme.colorScheme.error.copy(alpha = 0.45f) else telegramBorder),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun DarkPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Background and border are applied before padding, so the 20dp inset sits inside the border.
    // Anything in the caller's modifier, such as size or outer padding, applies outside the
    // panel's drawing.
    Box(
        modifier = modifier
            .background(telegramSurface, RoundedCornerShape(24.dp))
            .border(1.dp, telegramBorder.copy(alpha = 0.8f), RoundedCornerShape(24.dp))
            .padding(20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content is placed at the top start; several children are drawn stacked on top of each
        // other, not laid out in a column.
        content()
    }
}
