/*
 * Draws one tile of the recent-video strip as a column holding the media preview, the file's
 * original name and a size label. The preview and the name come from the `DriveItem`, while the
 * size text comes from the paired `HomeRecentItem` that the caller supplies.
 */
package com.zallaro.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zallaro.domain.models.DriveItem
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramText

internal class RecentVideoTileContent(
    private val item: DriveItem,
    private val recent: HomeRecentItem,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The fixed 148dp width keeps every tile the same size whatever the filename length.
        // `spacedBy(8.dp)` puts 8dp between the preview, the name and the size.
        Column(Modifier.width(148.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The preview fills the full 148dp width at a fixed 104dp height.
            MediaTile(item, Modifier.fillMaxWidth().height(104.dp))
            Text(
                item.metadata.originalFilename,
                color = telegramText,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // This text sets no overflow, so with `softWrap = false` a label wider than 148dp is
            // clipped rather than ellipsized.
            Text(
                recent.sizeLabel,
                color = telegramSubtext,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}
