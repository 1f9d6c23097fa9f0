/*
 * Builds the home dashboard as a single lazy column: header, search field, storage card, category
 * strip, quick access cards, recent videos and recent files. HomeScreen owns the search query and
 * recomputes the dashboard data from the items and query in produceState, after a short pause and
 * on a background dispatcher. Every other composable here takes the data and callbacks it is given
 * and holds no state of its own, except VideoThumbnail. VideoThumbnail shows a cached bitmap at
 * once when one exists; otherwise it waits, then decodes under a file-wide semaphore. addRecent
 * keeps a bounded newest-first list, and homeMimeKind sorts MIME types into category labels.
 */
package com.zallaro.ui.screens.home

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke

import com.zallaro.data.telegram.TelegramProfile
import com.zallaro.domain.models.DriveItem
import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.AppIcon
import com.zallaro.ui.components.AppCard
import com.zallaro.ui.components.AppScreenHeader
import com.zallaro.ui.components.GradientButton
import com.zallaro.ui.components.IconBubble
import com.zallaro.ui.components.SoftIconBubble
import com.zallaro.ui.components.StorageRing
import com.zallaro.ui.components.TelegramTextField
import com.zallaro.ui.components.FileTypeThumb
import com.zallaro.ui.components.toReadableBytes
import com.zallaro.ui.media.cachedBase64VideoThumbnail
import com.zallaro.ui.media.decodeBase64VideoThumbnail
import com.zallaro.ui.theme.telegramBlue
import com.zallaro.ui.theme.telegramBorder
import com.zallaro.ui.theme.telegramPrimary
import com.zallaro.ui.theme.telegramSky
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramSurfaceRaised
import com.zallaro.ui.theme.telegramText

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Caps on how many recent videos and recent files the dashboard keeps. They are internal so code
 * outside this file in the same module can read them.
 */
internal const val MAX_HOME_RECENT_VIDEO_ITEMS = 4
internal const val MAX_HOME_RECENT_FILE_ITEMS = 4
/**
 * Max edge in pixels given to both the cache lookup and the decode of video thumbnails, so both
 * calls ask for the same size.
 */
private const val HOME_VIDEO_THUMB_MAX_EDGE = 160
/**
 * Pause before the dashboard is recomputed. produceState restarts when items or query change, so
 * each keystroke during this pause cancels the pending run, and fast typing triggers one
 * computation once it stops.
 */
private const val HOME_DASHBOARD_COMPUTE_DELAY_MS = 90L
/**
 * Pause before a thumbnail decode starts. A tile that leaves composition during this pause cancels
 * its coroutine, so fast scrolling past tiles decodes nothing.
 */
private const val HOME_VIDEO_THUMBNAIL_DECODE_DELAY_MS = 240L
/**
 * Number of permits for the decode semaphore; with one, thumbnail decodes across all tiles run one
 * at a time.
 */
private const val HOME_VIDEO_THUMBNAIL_DECODE_PARALLELISM = 1

// Limits how many video thumbnails are decoded at the same time.
private val homeVideoThumbnailDecodeSemaphore = Semaphore(HOME_VIDEO_THUMBNAIL_DECODE_PARALLELISM)

/**
 * busy disables the search field and the empty-card upload button. telegramReady only changes
 * texts. Only the bottom of contentPadding is used, and it is added to the list's own 16 dp.
 */
@Composable
fun HomeScreen(
    busy: Boolean,
    telegramReady: Boolean,
    profile: TelegramProfile?,
    items: List<DriveItem>,
    contentPadding: PaddingValues,
    onPreviewFile: (String) -> Unit,
    onOpenFiles: () -> Unit,
    onOpenGallery: () -> Unit,
    onOpenUpload: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // remember keeps the query across recompositions but not across configuration changes, which
    // would need rememberSaveable.
    var query by remember { mutableStateOf("") }
    // initialValue is used only on first composition. When items or query change, the previous
    // dashboard stays on screen until the new result is assigned, so the list does not flash back
    // to Loading.
    val dashboard by produceState(initialValue = HomeDashboardData.Loading, key1 = items, key2 = query) {
        delay(HOME_DASHBOARD_COMPUTE_DELAY_MS)
        // Building the dashboard from the whole item list runs off the main thread; the value is
        // assigned back in the producer's scope.
        value = withContext(Dispatchers.Default) {
            HomeDashboardData.from(items = items, query = query)
        }
    }

    // The lazy list's own top, start and end padding ignore contentPadding; only its bottom is
    // extended so the last row can scroll clear of whatever the caller reserves there.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 10.dp,
            end = 16.dp,
            bottom = 16.dp + contentPadding.calculateBottomPadding()
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            HomeHeader(profile, telegramReady, onOpenSettings)
        }

        item {
            HomeSearchField(
                busy = busy,
                query = query,
                onQueryChange = { query = it }
            )
        }

        // The hero card is always present, so it renders whatever stats and insight the current
        // dashboard holds, including the initial Loading value.
        item {
            StorageHeroCard(
                stats = dashboard.stats,
                insight = dashboard.insight,
                telegramReady = telegramReady,
                onUpload = onOpenUpload
            )
        }

        item {
            CategoryStrip(dashboard.categories, onOpenFiles)
        }

        item {
            SectionHeader("Quick access", "See all", onOpenFiles)
        }

        item {
            QuickAccessRow(
                onOpenFiles = onOpenFiles,
                onOpenGallery = onOpenGallery,
                onUpload = onOpenUpload
            )
        }

        // Recent videos appear only when some exist; unlike recent files, there is no empty
        // placeholder for them.
        if (dashboard.recentVideos.isNotEmpty()) {
            item {
                SectionHeader("Recent videos", "See all", onOpenGallery)
            }

            item {
                RecentVideoStrip(dashboard.recentVideos, onPreviewFile)
            }
        }

        // The recent files section, and with it the empty card, waits for dashboard.ready, so the
        // empty state depends on a computed result.
        if (dashboard.ready) {
            item {
                SectionHeader("Recent files", "See all", onOpenFiles)
            }

            if (dashboard.recentFiles.isEmpty()) {
                item {
                    EmptyHomeCard(onUpload = onOpenUpload, busy = busy)
                }
            } else {
                // Keys are item ids, so LazyColumn can keep row state across reorders; duplicate
                // ids in recentFiles would make LazyColumn throw.
                items(dashboard.recentFiles, key = { it.item.id }) { item ->
                    HomeFileRow(item = item, onPreview = { onPreviewFile(item.item.id) })
                }
            }
        }
    }
}

/**
 * Subtitle precedence: a non-blank display name wins, then the ready state. For example, a profile
 * whose name is blank while telegramReady is true gives "Welcome back".
 */
@Composable
private fun HomeHeader(profile: TelegramProfile?, telegramReady: Boolean, onOpenSettings: () -> Unit) {
    // A null profile and a null name both become an empty string, so one isNotBlank check covers
    // both.
    val displayName = profile?.displayName.orEmpty()
    AppScreenHeader(
        title = "TeleNav",
        subtitle = when {
            displayName.isNotBlank() -> "Hello, $displayName"
            telegramReady -> "Welcome back"
            else -> "Connect Telegram to start uploading"
        },
        actions = {
            Surface(
                onClick = onOpenSettings,
                modifier = Modifier.height(44.dp).widthIn(min = 44.dp),
                shape = CircleShape,
                color = telegramSurfaceRaised,
                border = BorderStroke(1.dp, telegramBorder)
            ) {
                // The surface is at least 44 dp wide rather than fixed, so it can stretch into a
                // pill when HomeAvatar shows the wider Settings label.
                HomeAvatar(profile)
            }
        }
    )
}

/**
 * Gradient card with the title, used size, counts and an upload action on the left, and a storage
 * ring on the right.
 */
@Composable
private fun StorageHeroCard(
    stats: HomeStats,
    insight: HomeInsight,
    telegramReady: Boolean,
    onUpload: () -> Unit
) {
    val gradient = Brush.linearGradient(
        colors = listOf(
            telegramPrimary,
            telegramBlue,
            telegramSky
        )
    )

    // clip comes before background so the gradient is cut to the 28 dp corners; the border uses
    // the same shape to line up with it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(gradient)
            .border(1.dp, Color.White.copy(alpha = 0.36f), RoundedCornerShape(28.dp))
            .padding(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width the 104 dp ring leaves over.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SoftIconBubble(
                        glyph = AppGlyph.Cloud,
                        tint = Color.White,
                        modifier = Modifier.size(34.dp),
                        iconSize = 19.dp,
                        cornerRadius = 12.dp
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = if (telegramReady) "Telegram Cloud" else "Cloud Setup",
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Black,
                        maxLines = 1
                    )
                }
                Text(
                    text = stats.usedLabel,
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
                Text(
                    text = "${insight.fileCount} files  ${insight.mediaCount} media",
                    color = Color.White.copy(alpha = 0.78f),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Surface(
                    onClick = onUpload,
                    shape = RoundedCornerShape(18.dp),
                    color = Color.White.copy(alpha = 0.18f),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.24f))
                ) {
                    Text(
                        text = "Upload"
                    )
                }
            }
            // Ring progress is the clamped fraction from storageFraction, not an actual quota.
            StorageRing(
                usedLabel = stats.usedLabel,
                subtitle = "secured",
                progress = storageFraction(stats),
                modifier = Modifier.size(104.dp),
                tint = Color.White,
                background = Color.White
            )
        }
    }
}

/**
 * Three equal-width cards for used bytes, file count and media count; the weights make them share
 * the row evenly.
 */
@Composable
private fun StorageOverviewGrid(stats: HomeStats, insight: HomeInsight, telegramReady: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            OverviewCard(
                title = "Cloud",
                value = stats.usedBytes.toReadableBytes(),
                subtitle = if (telegramReady) "Synced" else "Setup",
                glyph = AppGlyph.Cloud,
                color = telegramPrimary,
                modifier = Modifier.weight(1f)
            )
            OverviewCard(
                title = "Files",
                value = insight.fileCount.toString(),
                subtitle = "All items",
                glyph = AppGlyph.Folder,
                color = Color(0xFF20C997),
                modifier = Modifier.weight(1f)
            )
            OverviewCard(
                title = "Media",
                value = insight.mediaCount.toString(),
                subtitle = "Photos/video",
                glyph = AppGlyph.Image,
                color = Color(0xFF8B5CF6),
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Stacks an icon bubble, the value and the subtitle in a flat card; long values and subtitles end
 * in an ellipsis on one line.
 */
@Composable
private fun OverviewCard(
    title: String,
    value: String,
    subtitle: String,
    glyph: AppGlyph,
    color: Color,
    modifier: Modifier = Modifier
) {
    AppCard(modifier = modifier, cornerRadius = 16.dp, elevated = false) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            SoftIconBubble(
                glyph = glyph,
                tint = color,
                modifier = Modifier.size(36.dp),
                iconSize = 19.dp
            )
            Text(
                text = value,
                color = telegramText,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = subtitle,
                color = telegramSubtext,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Horizontal strip of video tiles keyed by item id; tapping a tile passes that id to
 * onPreviewFile.
 */
@Composable
private fun RecentVideoStrip(videos: List<HomeRecentItem>, onPreviewFile: (String) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        items(videos, key = { it.item.id }) { video ->
            MediaTile(
                item = video.item,
                modifier = Modifier.clickable { onPreviewFile(video.item.id) }
            )
        }
    }
}

/**
 * Keys chips by label, so category labels must be unique. Every chip opens the same files screen,
 * and no category is passed along.
 */
@Composable
private fun CategoryStrip(categories: List<HomeCategory>, onOpenFiles: () -> Unit) {
    AppCard(cornerRadius = 18.dp, elevated = false) {
        LazyRow(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(categories, key = { it.label }) { category ->
                CategoryChip(category, onOpenFiles)
            }
        }
    }
}

/**
 * Two half-width cards side by side, then a spacer and a full-width upload card below them.
 */
@Composable
private fun QuickAccessRow(onOpenFiles: () -> Unit, onOpenGallery: () -> Unit, onUpload: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        QuickAccessCard(
            title = "My Files",
            subtitle = "Files",
            glyph = AppGlyph.Folder,
            color = Color(0xFF1C8DFF),
            onClick = onOpenFiles,
            modifier = Modifier.weight(1f)
        )
        QuickAccessCard(
            title = "Gallery",
            subtitle = "Media",
            glyph = AppGlyph.Image,
            color = Color(0xFF8B5CF6),
            onClick = onOpenGallery,
            modifier = Modifier.weight(1f)
        )
    }
    Spacer(Modifier.height(10.dp))
    QuickAccessCard(
        title = "Upload",
        subtitle = "Add a new encrypted file",
        glyph = AppGlyph.Upload,
        color = Color(0xFF20C997),
        onClick = onUpload
    )
}

/**
 * modifier.fillMaxWidth makes a weighted card fill its share of the row. The inner Surface gives
 * the click and its ripple, in the card's 16 dp shape.
 */
@Composable
private fun QuickAccessCard(
    title: String,
    subtitle: String,
    glyph: AppGlyph,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    AppCard(modifier = modifier.fillMaxWidth(), cornerRadius = 16.dp, elevated = false) {
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(16.dp),
            color = Color.Transparent
        ) {
            QuickAccessCardContent(glyph = glyph, color = color, title = title, subtitle = subtitle)()
        }
    }
}

/**
 * Only the Open pill calls onPreview; the rest of the row is not clickable.
 */
@Composable
private fun HomeFileRow(item: HomeRecentItem, onPreview: () -> Unit) {
    AppCard(cornerRadius = 15.dp, elevated = false) {
        Row(
            modifier = Modifier.padding(11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            FileTypeThumb(
                item.item.metadata.mimeType,
                item.item.metadata.originalFilename,
                Modifier.size(50.dp)
            )
            Spacer(Modifier.width(11.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    item.item.metadata.originalFilename,
                    color = telegramText,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    item.detailLabel,
                    color = telegramSubtext,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
            Surface(
                onClick = onPreview,
                shape = CircleShape,
                color = telegramPrimary.copy(alpha = 0.1f)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AccentIcon(AppGlyph.Arrow, telegramPrimary)
                    Text("Open", Modifier.padding(end = 12.dp), color = telegramPrimary, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/**
 * Shown when the dashboard is ready but has no recent files; the upload button is disabled while
 * busy.
 */
@Composable
private fun EmptyHomeCard(onUpload: () -> Unit, busy: Boolean) {
    AppCard(cornerRadius = 24.dp) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            IconBubble(AppGlyph.Cloud, telegramPrimary, Modifier.size(70.dp), 34.dp, 24.dp)
            Text(
                "Your cloud is ready",
                color = telegramText,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black
            )
            Text(
                "Upload files to stream, preview, and manage them from Telegram storage.",
                color = telegramSubtext,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            GradientButton("Upload First File", onUpload, enabled = !busy, glyph = AppGlyph.Upload)
        }
    }
}

// Share of a 10 GiB reference size, clamped so the ring never looks empty or full.
private fun storageFraction(stats: HomeStats): Float {
    // Zero or negative usage returns the minimum without dividing.
    if (stats.usedBytes <= 0L) return 0.08f
    val assumedMaxBytes = 10L * 1024L * 1024L * 1024L
    return (stats.usedBytes.toFloat() / assumedMaxBytes.toFloat()).coerceIn(0.08f, 0.96f)
}

// Keeps the list sorted newest first and capped at limit entries.
internal fun MutableList<HomeRecentItem>.addRecent(item: DriveItem, kind: String, limit: Int) {
    // A zero or negative limit keeps the list unchanged.
    if (limit <= 0) return

    val itemModifiedAt = item.metadata.modifiedAtMillis
    // Fast reject: a full list takes nothing that is no newer than its oldest entry, so a tie with
    // the last entry is dropped.
    if (size >= limit && itemModifiedAt <= last().item.metadata.modifiedAtMillis) {
        return
    }

    // Finds the first strictly older entry, so an item with an equal timestamp goes after the
    // existing ones and earlier additions stay ahead among ties.
    val insertionIndex = indexOfFirst { itemModifiedAt > it.item.metadata.modifiedAtMillis }
    val recentItem = HomeRecentItem.from(item, kind)
    if (insertionIndex >= 0) {
        add(insertionIndex, recentItem)
        // One insertion can push the list over the cap by at most one, so removing a single tail
        // entry restores the limit.
        if (size > limit) removeAt(lastIndex)
    } else if (size < limit) {
        // No older entry exists, so the item is appended only while there is room, e.g. [9,5] with
        // limit 3 plus 1 gives [9,5,1].
        add(recentItem)
    }
}

/**
 * Checks run in order, so the image, video and audio prefixes win before the substring tests. For
 * example, "text/plain" gives Documents, a spreadsheet type ending in "sheet" gives Documents,
 * "application/zip" gives Others, and an empty string gives Others.
 */
internal fun homeMimeKind(mimeType: String): String {
    // Lowercasing with Locale.US keeps the match case-insensitive and independent of the device
    // locale.
    val normalized = mimeType.lowercase(Locale.US)
    return when {
        normalized.startsWith("image/") -> "Images"
        normalized.startsWith("video/") -> "Videos"
        normalized.startsWith("audio/") -> "Audio"
        normalized.contains("pdf") || normalized.contains("document") || normalized.contains("text") || normalized.contains("sheet") -> "Documents"
        else -> "Others"
    }
}

/**
 * Has no size of its own; the caller's modifier sets it, and the thumbnail fills the box. The play
 * badge is the last child, so it draws over the thumbnail or glyph.
 */
@Composable
internal fun MediaTile(item: DriveItem, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(telegramPrimary.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center
    ) {
        // A blank preview string skips decoding entirely and shows the video glyph.
        if (item.metadata.previewBytesBase64.isNotBlank()) {
            VideoThumbnail(item = item)
        } else {
            AppIcon(AppGlyph.Video, telegramPrimary, Modifier.size(34.dp))
        }
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(44.dp)
                .background(Color.Black.copy(alpha = 0.42f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            AppIcon(AppGlyph.Play, Color.White, Modifier.size(22.dp))
        }
    }
}

@Composable
private fun VideoThumbnail(item: DriveItem) {
    val previewBase64 = item.metadata.previewBytesBase64
    // Reading the cache during composition lets an already decoded thumbnail appear on the first
    // frame, with no placeholder.
    val cachedPreview = cachedBase64VideoThumbnail(previewBase64, HOME_VIDEO_THUMB_MAX_EDGE)
    // Keyed on id and preview text, so a new preview restarts the work. The held value is not
    // reset, though, so the old bitmap stays visible until the new one arrives.
    val preview by produceState<Bitmap?>(cachedPreview, item.id, previewBase64) {
        // Checking the cache again inside the coroutine returns at once on a hit, skipping the
        // delay and the semaphore.
        cachedBase64VideoThumbnail(previewBase64, HOME_VIDEO_THUMB_MAX_EDGE)?.let {
            value = it
            return@produceState
        }

        delay(HOME_VIDEO_THUMBNAIL_DECODE_DELAY_MS)
        // Waiting for the permit and decoding both happen inside the coroutine, so a tile leaving
        // composition cancels its wait or its pending decode.
        val decoded = homeVideoThumbnailDecodeSemaphore.withPermit {
            withContext(Dispatchers.Default) {
                decodeBase64VideoThumbnail(previewBase64, HOME_VIDEO_THUMB_MAX_EDGE)
            }
        }
        // A null result keeps showing the glyph below.
        value = decoded
    }
    val bitmap = preview
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = item.metadata.originalFilename,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    } else {
        AppIcon(AppGlyph.Video, telegramPrimary, Modifier.size(34.dp))
    }
}

@Composable
private fun HomeSearchField(busy: Boolean, query: String, onQueryChange: (String) -> Unit) {
    TelegramTextField(value = query, onValueChange = onQueryChange, label = "Search files...", enabled = !busy)
}

@Composable
private fun HomeAvatar(profile: TelegramProfile?) {
    Box(contentAlignment = Alignment.Center) {
        if (profile == null) {
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                AppIcon(AppGlyph.Settings, telegramPrimary, Modifier.size(22.dp))
                Text("Settings", color = telegramPrimary, fontWeight = FontWeight.Black)
            }
        } else {
            Text(profile.initials, color = telegramPrimary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
private fun CategoryChip(category: HomeCategory, onOpenFiles: () -> Unit) {
    Column(
        modifier = Modifier.width(72.dp).clickable(onClick = onOpenFiles),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        SoftIconBubble(glyph = category.glyph, tint = category.color, modifier = Modifier.size(42.dp), iconSize = 22.dp, cornerRadius = 14.dp)
        Text(category.label, color = telegramText, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Black, maxLines = 1)
        Text(category.bytesLabel, color = telegramSubtext, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
private fun SectionHeader(title: String, action: String, onAction: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = telegramText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
        Text(action, modifier = Modifier.clickable(onClick = onAction), color = telegramPrimary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun AccentIcon(glyph: AppGlyph, tint: Color) {
    AppIcon(glyph, tint, Modifier.padding(9.dp).size(18.dp))
}
