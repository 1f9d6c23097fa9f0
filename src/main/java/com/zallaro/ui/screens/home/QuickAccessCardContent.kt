/*
 * Renders the body of one quick-access card as an object that is itself a `@Composable () ->
 * Unit`, so an instance can be passed to any slot that expects composable content. The constructor
 * fixes the glyph, tint, title and subtitle. Each `invoke` lays them out as a tinted icon bubble
 * beside a two-line text stack.
 */
package com.zallaro.ui.screens.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.SoftIconBubble
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramText

internal class QuickAccessCardContent(
    private val glyph: AppGlyph,
    private val color: Color,
    private val title: String,
    private val subtitle: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SoftIconBubble(glyph = glyph, tint = color, modifier = Modifier.size(38.dp), iconSize = 21.dp, cornerRadius = 14.dp)
            Spacer(Modifier.width(10.dp))
            // `weight(1f)` gives the text column whatever width is left after the 38dp bubble and
            // the 10dp spacer, so a long title is shortened instead of pushing the bubble aside.
            Column(Modifier.weight(1f)) {
                // With `softWrap = false` and `maxLines = 1`, each label stays on a single line,
                // and text that overflows is cut with an ellipsis at the column's edge.
                Text(title, color = telegramText, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                Text(subtitle, color = telegramSubtext, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
