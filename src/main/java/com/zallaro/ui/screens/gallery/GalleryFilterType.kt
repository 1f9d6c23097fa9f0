/*
 * Filters drive items by MIME type prefix, with a display label for each filter.
 */
package com.zallaro.ui.screens.gallery

import com.zallaro.domain.models.DriveItem

enum class GalleryFilterType(val label: String) {
    All("All"),
    Images("Photos"),
    Videos("Videos");

    /** Whether the item belongs to this filter type. */
    fun matches(item: DriveItem): Boolean = when (this) {
        All -> true
        // Matches by prefix, so both image/png and image/jpeg count as Photos.
        Images -> item.metadata.mimeType.startsWith("image/")
        Videos -> item.metadata.mimeType.startsWith("video/")
    }
}
