/*
 * Renders the grid's header cell: a selection toolbar while selectionMode is on, otherwise the
 * regular photos header. Its callbacks write into the caller's MutableState holders rather than
 * keeping local state.
 */
package com.zallaro.ui.screens.gallery

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zallaro.domain.models.DriveItem

@Composable
internal fun LazyGridItemScope.GalleryHeaderItem(
    selectionMode: Boolean,
    filteredMediaItems: List<DriveItem>,
    filteredMediaIds: Set<String>,
    busy: Boolean,
    mediaItems: List<DriveItem>,
    refreshing: Boolean,
    searchVisible: MutableState<Boolean>,
    refreshGallery: () -> Unit,
    upload: () -> Unit,
    selectedMediaIds: MutableState<Set<String>>,
    showDeleteConfirmation: MutableState<Boolean>,
) {
    if (selectionMode) {
        // The isNotEmpty check keeps an empty filter from counting as all selected. Select-visible
        // replaces the whole selection, dropping hidden selected ids, and is rebuilt when
        // filteredMediaIds changes so it does not capture a stale set.
        GallerySelectionHeader(
            selectedCount = selectedMediaIds.value.size,
            visibleCount = filteredMediaItems.size,
            allVisibleSelected = filteredMediaItems.isNotEmpty() && selectedMediaIds.value.containsAll(filteredMediaIds),
            busy = busy,
            onClear = remember { { selectedMediaIds.value = emptySet() } },
            onSelectVisible = remember(filteredMediaIds) { { selectedMediaIds.value = filteredMediaIds } },
            onDelete = remember { { showDeleteConfirmation.value = true } },
        )
    } else {
        // The refresh and upload callbacks pass through unchanged.
        PhotosHeader(
            mediaItems = mediaItems,
            refreshing = refreshing,
            onSearchToggle = remember(searchVisible) { { searchVisible.value = !searchVisible.value } },
            onRefresh = refreshGallery,
            onUpload = upload,
        )
    }
}
