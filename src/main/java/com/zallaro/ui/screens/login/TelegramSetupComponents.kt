/*
 * Stateless Compose pieces for a multi-step setup screen: a centered heading, a strip of feature
 * columns, a card row with an icon and a trailing arrow, a status banner, a gradient action button
 * and a busy line. Each composable draws only from its parameters and the shared theme colors, so
 * nothing is remembered between recompositions and they can be called in any order. InlineMessage
 * and LoadingLine return before emitting anything when their inputs say there is nothing to show,
 * so they take no space in the parent layout.
 */
package com.zallaro.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zallaro.ui.components.AppCard
import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.AppIcon
import com.zallaro.ui.components.SoftIconBubble
import com.zallaro.ui.theme.telegramBlue
import com.zallaro.ui.theme.telegramBorder
import com.zallaro.ui.theme.telegramDanger
import com.zallaro.ui.theme.telegramPrimary
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramSurfaceRaised
import com.zallaro.ui.theme.telegramText

/**
 * Stacks the title over the subtitle with an 8dp gap, both centered. The subtitle gets an extra
 * 18dp inset on each side, so it wraps inside a narrower width than the title.
 */
@Composable
fun StepHeader(title: String, subtitle: String) {
    Column(
        modifier = Modifier.padding(top = 2.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            title,
            color = telegramText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )
        Text(
            subtitle,
            modifier = Modifier.padding(horizontal = 18.dp),
            color = telegramSubtext,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }
}

/**
 * The api flag switches between two content sets: false shows three features (Secure, Unlimited,
 * Fast) and true shows four (Secure, Private, Cloud, Fast). Every feature has weight 1f and each
 * divider a fixed 1dp width. The row measures the dividers first and splits the rest evenly, so on
 * a 360dp row in api mode the 3 dividers take 3dp and each feature gets (360 - 3) / 4 = 89.25dp.
 */
@Composable
fun InlineFeatureStrip(modifier: Modifier = Modifier, api: Boolean = false) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The weight is applied to a fresh Modifier because weight exists only in RowScope; the
        // caller's modifier styles the row alone.
        Feature(
            title = "Secure",
            subtitle = if (api) "End-to-end\nencrypted" else "100% Safe",
            glyph = AppGlyph.Shield,
            color = telegramPrimary,
            modifier = Modifier.weight(1f)
        )
        FeatureDivider()
        Feature(
            title = if (api) "Private" else "Unlimited",
            subtitle = if (api) "Only you have\naccess" else "No storage limit",
            glyph = if (api) AppGlyph.Lock else AppGlyph.Infinity,
            color = if (api) Color(0xFF20C997) else Color(0xFF147CFF),
            modifier = Modifier.weight(1f)
        )
        FeatureDivider()
        Feature(
            title = if (api) "Cloud" else "Fast",
            subtitle = if (api) "Powered by\nTelegram" else "Blazing speed",
            glyph = if (api) AppGlyph.Cloud else AppGlyph.Lightning,
            color = if (api) Color(0xFF8B5CF6) else telegramBlue,
            modifier = Modifier.weight(1f)
        )
        // In api mode the fourth feature brings its own leading divider, so there is always one
        // divider fewer than features.
        if (api) {
            FeatureDivider()
            Feature(
                title = "Fast",
                subtitle = "Chunked uploads\n& downloads",
                glyph = AppGlyph.Lightning,
                color = Color(0xFFFFC331),
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Draws a 24dp icon, then the title and the subtitle, centered with 6dp gaps. The title keeps one
 * line and is clipped, since no overflow is set. The subtitle allows two lines and ends with an
 * ellipsis past that, which matches the single "\n" used in the api-mode subtitles.
 */
@Composable
private fun Feature(title: String, subtitle: String, glyph: AppGlyph, color: Color, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppIcon(glyph, tint = color, modifier = Modifier.size(24.dp))
        Text(
            title,
            color = telegramText,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 12.sp,
            maxLines = 1
        )
        Text(
            subtitle,
            color = telegramSubtext,
            fontSize = 7.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 9.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A 1dp by 42dp vertical rule in the border color at 82% alpha, tall enough to span an icon plus
 * both text lines.
 */
@Composable
private fun FeatureDivider() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(42.dp)
            .background(telegramBorder.copy(alpha = 0.82f))
    )
}

/**
 * Lays out, left to right, a tinted 44dp icon bubble, a 12dp gap, a title-and-subtitle column and
 * a 20dp trailing arrow, inside a flat raised-surface card. The composable takes no click
 * callback.
 */
@Composable
fun InfoCard(glyph: AppGlyph, title: String, subtitle: String) {
    AppCard(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 20.dp,
        containerColor = telegramSurfaceRaised,
        elevated = false
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The 22dp corner radius is half the 44dp size.
            SoftIconBubble(
                glyph = glyph,
                tint = telegramPrimary,
                modifier = Modifier.size(44.dp),
                cornerRadius = 22.dp
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column whatever width the bubble, spacer and arrow leave. A
            // long subtitle then ellipsizes after two lines instead of pushing the arrow out of
            // the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, color = telegramText, fontSize = 14.sp, fontWeight = FontWeight.Black, lineHeight = 17.sp)
                Text(
                    subtitle,
                    color = telegramSubtext,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Back glyph turned around to point forward
            AppIcon(
                glyph = AppGlyph.Back,
                tint = telegramSubtext,
                modifier = Modifier
                    .size(20.dp)
                    .graphicsLayer(rotationZ = 180f)
            )
        }
    }
}

/**
 * isError picks the danger color with the Info glyph; otherwise it uses the primary color with the
 * Check glyph. Both cases fill at 10% alpha, and the border is 24% alpha for errors versus 20%
 * otherwise.
 */
@Composable
fun InlineMessage(message: String?, isError: Boolean) {
    // Null, empty and whitespace-only messages emit nothing. isNullOrBlank also smart-casts
    // message to a non-null String for the Text call below.
    if (message.isNullOrBlank()) return
    val color = if (isError) telegramDanger else telegramPrimary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
            .border(1.dp, color.copy(alpha = if (isError) 0.24f else 0.2f), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        AppIcon(if (isError) AppGlyph.Info else AppGlyph.Check, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        // Weight 1f lets a long message wrap inside the space left after the icon and spacer.
        Text(message, modifier = Modifier.weight(1f), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The Surface handles clicks and the enabled state. Its color is transparent, so the fill comes
 * from the gradient Box, while the 18dp shape bounds the touch feedback. When enabled is false,
 * onClick is not invoked.
 */
@Composable
fun ContinueButton(text: String, onClick: () -> Unit, enabled: Boolean) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(18.dp),
        color = Color.Transparent
    ) {
        // The Box fills the 48dp Surface and paints a three-stop blue gradient from left to right.
        // Text and arrow are siblings in the Box rather than in a Row, so the label is centered
        // across the full width while the arrow is pinned to the end, 20dp in from the edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(listOf(Color(0xFF1198FF), Color(0xFF087BFF), Color(0xFF006CFF))),
                    RoundedCornerShape(18.dp)
                )
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, lineHeight = 22.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Back glyph turned around to point forward
            AppIcon(
                glyph = AppGlyph.Back,
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(28.dp)
                    .graphicsLayer(rotationZ = 180f)
            )
        }
    }
}

/**
 * Nothing is emitted when busy is false. Otherwise it shows an indeterminate 20dp spinner with a
 * 2.5dp stroke, next to the text in the primary color.
 */
@Composable
fun LoadingLine(busy: Boolean, text: String) {
    if (!busy) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        CircularProgressIndicator(strokeWidth = 2.5.dp, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = telegramPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Black)
    }
}
