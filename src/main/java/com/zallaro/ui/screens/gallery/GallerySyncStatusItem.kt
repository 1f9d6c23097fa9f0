/*
 * Wraps GallerySyncStatus as a grid item, passing it the size of the given media list as its
 * count.
 */
package com.zallaro.ui.screens.gallery

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.zallaro.domain.models.DriveItem

@Composable
internal fun LazyGridItemScope.GallerySyncStatusItem(mediaItems: List<DriveItem>) {
    GallerySyncStatus(count = mediaItems.size)
}
