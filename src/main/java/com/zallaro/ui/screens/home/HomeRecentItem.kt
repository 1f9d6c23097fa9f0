/*
 * Wraps a drive item for a recent list. from() formats its size, clamped at zero, and joins that
 * label with the kind, giving the size label followed by " - Videos".
 */
package com.zallaro.ui.screens.home

import com.zallaro.domain.models.DriveItem
import com.zallaro.ui.components.toReadableBytes

internal data class HomeRecentItem(
    val item: DriveItem,
    val sizeLabel: String,
    val detailLabel: String,
) {
    companion object {
        fun from(item: DriveItem, kind: String): HomeRecentItem {
            val sizeLabel = item.metadata.originalSize.coerceAtLeast(0L).toReadableBytes()
            return HomeRecentItem(
                item = item,
                sizeLabel = sizeLabel,
                detailLabel = "$sizeLabel - $kind",
            )
        }
    }
}
