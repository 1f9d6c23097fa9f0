/*
 * Counts all items and the media among them. from() treats any MIME type starting with image/ or
 * video/ as media, for example video/mp4.
 */
package com.zallaro.ui.screens.home

import com.zallaro.domain.models.DriveItem

internal data class HomeInsight(
    val fileCount: Int,
    val mediaCount: Int,
) {
    companion object {
        fun from(items: List<DriveItem>): HomeInsight =
            HomeInsight(
                fileCount = items.size,
                mediaCount = items.count { item ->
                    item.metadata.mimeType.startsWith("image/") ||
                        item.metadata.mimeType.startsWith("video/")
                },
            )
    }
}
