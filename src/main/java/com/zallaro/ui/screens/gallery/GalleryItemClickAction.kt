/*
 * Returns a tile click callback that toggles the item's selection in selection mode, otherwise
 * opens its preview.
 */
package com.zallaro.ui.screens.gallery

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zallaro.domain.models.DriveItem

/**
 * Keyed on onPreviewFile as well, so swapping the handler rebuilds the callback.
 */
@Composable
internal fun GalleryItemClickAction(
    selectionMode: Boolean,
    item: DriveItem,
    onPreviewFile: (String) -> Unit,
    selectedMediaIds: MutableState<Set<String>>,
): () -> Unit = remember(selectionMode, item.id, onPreviewFile) {
    {
        if (selectionMode) {
            toggleSelection(selectedMediaIds, item.id)
        } else {
            onPreviewFile(item.id)
        }
    }
}
