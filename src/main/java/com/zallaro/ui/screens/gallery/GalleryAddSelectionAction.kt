/*
 * Returns a click callback, rebuilt only when busy or the item id changes, that adds the item's id
 * to the selection.
 */
package com.zallaro.ui.screens.gallery

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zallaro.domain.models.DriveItem

@Composable
internal fun GalleryAddSelectionAction(
    busy: Boolean,
    item: DriveItem,
    selectedMediaIds: MutableState<Set<String>>,
): () -> Unit = remember(busy, item.id) {
    {
        if (!busy) {
            // Re-adding an id that is already present changes nothing.
            selectedMediaIds.value = selectedMediaIds.value + item.id
        }
    }
}
