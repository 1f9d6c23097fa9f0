/*
 * Renders the grid's loading footer, reporting how many of the filtered items are currently
 * visible against the total filtered count.
 */
package com.zallaro.ui.screens.gallery

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.zallaro.domain.models.DriveItem

@Composable
internal fun LazyGridItemScope.GalleryLoadingFooterItem(
    visibleMediaItems: List<DriveItem>,
    filteredMediaItems: List<DriveItem>,
) {
    GalleryLoadingFooter(
        visibleCount = visibleMediaItems.size,
        totalCount = filteredMediaItems.size,
    )
}
