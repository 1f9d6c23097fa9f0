package com.zallaro.ui.screens.gallery

import android.graphics.Bitmap
import android.text.format.DateUtils
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zallaro.data.transfer.TransferPreview
import com.zallaro.domain.models.DriveFolderIds
import com.zallaro.domain.models.DriveItem
import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.AppIcon
import com.zallaro.ui.components.AppScreenHeader
import com.zallaro.ui.components.SecondaryTelegramButton
import com.zallaro.ui.components.TelegramTextField
import com.zallaro.ui.theme.telegramPrimary
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramText
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.collectLatest

/** Tiles are added to the grid a page at a time, as the loading footer scrolls into view. */
private const val GALLERY_PAGE_SIZE = 60

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GalleryScreen(
    busy: Boolean,
    telegramReady: Boolean,
    panelRefreshing: Boolean,
    driveItems: List<DriveItem>,
    previewCache: Map<String, TransferPreview>,
    contentPadding: PaddingValues,
    onPickUploadFile: (String) -> Unit,
    onRefresh: () -> Unit,
    onRequestPreview: (String) -> Unit,
    onDelete: (Collection<String>) -> Unit,
    onWarmPreview: (String) -> Unit,
) {
    var filterType by rememberSaveable { mutableStateOf(GalleryFilterType.All) }
    var query by rememberSaveable { mutableStateOf("") }
    val searchVisible = remember { mutableStateOf(false) }
    val selectedMediaIds = remember { mutableStateOf(emptySet<String>()) }
    val showDeleteConfirmation = remember { mutableStateOf(false) }
    var visibleLimit by remember { mutableIntStateOf(GALLERY_PAGE_SIZE) }
    val gridState = rememberLazyGridState()

    val mediaItems = remember(driveItems) {
        driveItems.filter { GalleryFilterType.Images.matches(it) || GalleryFilterType.Videos.matches(it) }
            .sortedByDescending { it.metadata.modifiedAtMillis }
    }
    val filters = remember(mediaItems) {
        GalleryFilterType.entries.map { type -> GalleryFilter(type, mediaItems.count(type::matches)) }
    }
    val filteredMediaItems = remember(mediaItems, filterType, query) {
        mediaItems.filter { filterType.matches(it) && (query.isBlank() || it.metadata.originalFilename.contains(query, ignoreCase = true)) }
    }
    val filteredMediaIds = remember(filteredMediaItems) { filteredMediaItems.map { it.id }.toSet() }
    val visibleMediaItems = filteredMediaItems.take(visibleLimit)
    val entries = remember(visibleMediaItems) {
        mediaDateGroups(visibleMediaItems).flatMap { group ->
            listOf<GalleryEntry>(GalleryEntry.Header(group.label)) + group.items.map { GalleryEntry.Media(it) }
        }
    }
    val selectionMode = selectedMediaIds.value.isNotEmpty()

    // Previews are warmed for the tiles on screen once scrolling stops.
    LaunchedEffect(gridState) {
        snapshotFlow {
            gridState.isScrollInProgress to gridState.layoutInfo.visibleItemsInfo
                .mapNotNull { (it.key as? String)?.takeIf { key -> key.startsWith("media:") }?.removePrefix("media:") }
        }.collectLatest { warmPreviews(it, onWarmPreview) }
    }

    if (showDeleteConfirmation.value) {
        val count = selectedMediaIds.value.size
        AlertDialog(
            onDismissRequest = { showDeleteConfirmation.value = false },
            title = { Text("Delete $count item${if (count == 1) "" else "s"}?") },
            text = { Text("The encrypted files are removed from Telegram and cannot be restored.") },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(selectedMediaIds.value)
                    selectedMediaIds.value = emptySet()
                    showDeleteConfirmation.value = false
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmation.value = false }) { Text("Cancel") } },
        )
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        state = gridState,
        contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 16.dp + contentPadding.calculateBottomPadding()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
            GalleryHeaderItem(
                selectionMode = selectionMode,
                filteredMediaItems = filteredMediaItems,
                filteredMediaIds = filteredMediaIds,
                busy = busy,
                mediaItems = mediaItems,
                refreshing = panelRefreshing,
                searchVisible = searchVisible,
                refreshGallery = onRefresh,
                upload = { onPickUploadFile(DriveFolderIds.SAVED_MESSAGES) },
                selectedMediaIds = selectedMediaIds,
                showDeleteConfirmation = showDeleteConfirmation,
            )
        }
        item(key = "filters", span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (searchVisible.value) {
                    TelegramTextField(value = query, onValueChange = { query = it }, label = "Search media...")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    filters.forEach { filter ->
                        TextButton(onClick = { filterType = filter.type; visibleLimit = GALLERY_PAGE_SIZE }) {
                            Text(
                                "${filter.type.label} (${filter.count})",
                                color = if (filter.type == filterType) telegramPrimary else telegramSubtext,
                                fontWeight = FontWeight.Black,
                            )
                        }
                    }
                }
            }
        }
        items(entries, key = { it.key }, span = { entry ->
            GridItemSpan(if (entry is GalleryEntry.Header) maxLineSpan else 1)
        }) { entry ->
            when (entry) {
                is GalleryEntry.Header -> Text(
                    entry.title,
                    modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                    color = telegramText,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.labelLarge,
                )
                is GalleryEntry.Media -> GalleryTile(
                    item = entry.item,
                    preview = previewCache[entry.item.id],
                    selected = entry.item.id in selectedMediaIds.value,
                    modifier = Modifier.combinedClickable(
                        onClick = GalleryItemClickAction(selectionMode, entry.item, onRequestPreview, selectedMediaIds),
                        onLongClick = GalleryAddSelectionAction(busy, entry.item, selectedMediaIds),
                    ),
                )
            }
        }
        if (visibleMediaItems.size < filteredMediaItems.size) {
            item(key = "footer", span = { GridItemSpan(maxLineSpan) }) {
                GalleryLoadingFooterItem(visibleMediaItems, filteredMediaItems)
                // The footer is composed only once it scrolls into view, which loads the next page.
                LaunchedEffect(visibleMediaItems.size) { visibleLimit += GALLERY_PAGE_SIZE }
            }
        } else if (telegramReady) {
            item(key = "sync", span = { GridItemSpan(maxLineSpan) }) {
                GallerySyncStatusItem(mediaItems)
            }
        }
    }
}

@Composable
private fun GalleryTile(item: DriveItem, preview: TransferPreview?, selected: Boolean, modifier: Modifier) {
    val isVideo = GalleryFilterType.Videos.matches(item)
    // The cached preview file is preferred; the item's inline preview bytes are the fallback.
    val thumb by produceState<Bitmap?>(null, item.id, preview) {
        value = preview?.let { cachedMediaThumb(it) }
            ?: item.metadata.previewBytesBase64.takeIf { it.isNotBlank() }?.let { embeddedMediaThumb(item, it) }
    }
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(telegramPrimary.copy(alpha = 0.10f)),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = thumb
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), item.metadata.originalFilename, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            AppIcon(if (isVideo) AppGlyph.Video else AppGlyph.Image, telegramPrimary, Modifier.size(28.dp))
        }
        if (isVideo) {
            AppIcon(AppGlyph.Play, Color.White, Modifier.size(26.dp).background(Color.Black.copy(alpha = 0.4f), CircleShape).padding(5.dp))
        }
        if (selected) {
            Box(Modifier.fillMaxSize().background(telegramPrimary.copy(alpha = 0.35f)), contentAlignment = Alignment.TopEnd) {
                AppIcon(AppGlyph.Check, Color.White, Modifier.padding(6.dp).size(20.dp))
            }
        }
    }
}

/** Newest first, one group per calendar day, labelled Today, Yesterday or the date. */
private fun mediaDateGroups(items: List<DriveItem>): List<MediaDateGroup> {
    return items.groupBy { item ->
        val time = item.metadata.modifiedAtMillis
        when {
            DateUtils.isToday(time) -> "Today"
            DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS) -> "Yesterday"
            else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(time))
        }
    }.map { (label, groupItems) -> MediaDateGroup(label, groupItems) }
}

internal fun toggleSelection(selectedMediaIds: MutableState<Set<String>>, id: String) {
    val current = selectedMediaIds.value
    selectedMediaIds.value = if (id in current) current - id else current + id
}

@Composable
internal fun GallerySelectionHeader(
    selectedCount: Int,
    visibleCount: Int,
    allVisibleSelected: Boolean,
    busy: Boolean,
    onClear: () -> Unit,
    onSelectVisible: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AppScreenHeader(title = "$selectedCount selected", subtitle = "$visibleCount visible")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryTelegramButton("Clear", onClear)
            if (!allVisibleSelected) SecondaryTelegramButton("Select visible", onSelectVisible)
            SecondaryTelegramButton("Delete", onDelete, enabled = !busy, danger = true)
        }
    }
}

@Composable
internal fun PhotosHeader(
    mediaItems: List<DriveItem>,
    refreshing: Boolean,
    onSearchToggle: () -> Unit,
    onRefresh: () -> Unit,
    onUpload: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AppScreenHeader(title = "Gallery", subtitle = if (refreshing) "Refreshing..." else "${mediaItems.size} photos and videos")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryTelegramButton("Search", onSearchToggle)
            SecondaryTelegramButton("Refresh", onRefresh, enabled = !refreshing)
            SecondaryTelegramButton("Upload", onUpload)
        }
    }
}

@Composable
internal fun GalleryLoadingFooter(visibleCount: Int, totalCount: Int) {
    Text(
        "Showing $visibleCount of $totalCount",
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        color = telegramSubtext,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun GallerySyncStatus(count: Int) {
    Text(
        "$count media synced with Telegram",
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        color = telegramSubtext,
        style = MaterialTheme.typography.bodySmall,
    )
}
