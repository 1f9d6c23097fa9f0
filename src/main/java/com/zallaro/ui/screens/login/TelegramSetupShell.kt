/*
 * Builds the shared backdrop for the Telegram login setup screens: a gradient full-screen box with
 * decorative translucent circles behind a scrolling column. TelegramSetupShell draws LoginClouds
 * first, so they sit underneath. It then stacks TopHelpRow, the wordmark and the caller's content
 * in that order. Callers pass only the label text, an optional logo size and the column body.
 */
package com.zallaro.ui.screens.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.AppIcon
import com.zallaro.ui.components.TeleNavWordmark
import com.zallaro.ui.theme.telegramBg
import com.zallaro.ui.theme.telegramPrimary

/**
 * The content lambda runs inside the column's ColumnScope, after the help chip and the wordmark.
 * Its children get the centred alignment and the 8dp spacing.
 */
@Composable
fun TelegramSetupShell(
    trailingLabel: String,
    modifier: Modifier = Modifier,
    logoSize: Dp = 76.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background comes before windowInsetsPadding, so the gradient also paints under the
    // system bars. Only the children are pushed into the safe area.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFEAF6FF), telegramBg, Color.White)))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // LoginClouds is emitted before the column, so it draws behind it. It fills the
        // already-inset box, and it does not scroll with the content.
        LoginClouds()
        // verticalScroll comes before padding, so the 20dp and 8dp padding sits inside the
        // scrolling area and moves with the content. A tall content block scrolls instead of being
        // clipped.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TopHelpRow(trailingLabel)
            TeleNavWordmark(size = logoSize, titleStyle = MaterialTheme.typography.headlineLarge)
            content()
        }
    }
}

@Composable
private fun TopHelpRow(trailingLabel: String) {
    // The arrangement is Start, but the weighted spacer takes all the free width. This places the
    // chip at the end of the 52dp row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.weight(1f))
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = Color.White.copy(alpha = 0.9f),
            shadowElevation = 10.dp,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.72f)),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(AppGlyph.Info, telegramPrimary, Modifier.size(21.dp))
                Spacer(Modifier.width(8.dp))
                // The label is shown as plain text. The chip has no click handler in this code.
                Text(trailingLabel, color = telegramPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

@Composable
private fun LoginClouds() {
    // Each circle is aligned to a vertical centre line, with top padding added to its own height.
    // The visible circle therefore lands below the screen's midpoint, not at the given offset from
    // the top.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Height is 154 + 88 = 242dp, centred, so the top is at the centre minus 121dp. The circle
        // then spans from the centre plus 33dp to the centre plus 121dp, at the left edge.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .padding(top = 154.dp)
                .size(88.dp)
                .background(Color.White.copy(alpha = 0.66f), CircleShape),
        )
        // Height is 202 + 70 = 272dp, so the circle starts at the centre plus 66dp and is shifted
        // 48dp right. The alpha drops from 0.66 to 0.55.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .padding(start = 48.dp, top = 202.dp)
                .size(70.dp)
                .background(Color.White.copy(alpha = 0.55f), CircleShape),
        )
        // Height is 244 + 54 = 298dp, so the circle starts at the centre plus 95dp and is shifted
        // 92dp right. This continues the fading chain at alpha 0.45.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .padding(start = 92.dp, top = 244.dp)
                .size(54.dp)
                .background(Color.White.copy(alpha = 0.45f), CircleShape),
        )
        // Height is 130 + 94 = 224dp, so the circle's top is at the centre plus 18dp, flush
        // against the end edge.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .padding(top = 130.dp)
                .size(94.dp)
                .background(Color.White.copy(alpha = 0.48f), CircleShape),
        )
    }
}
