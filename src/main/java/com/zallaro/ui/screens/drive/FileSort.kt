/*
 * Offers sort orders for drive items, each pairing a display label with a comparator over item
 * metadata.
 */
package com.zallaro.ui.screens.drive

import com.zallaro.domain.models.DriveItem
import java.util.Locale

internal enum class FileSort(
    val label: String,
    val comparator: Comparator<DriveItem>
) {
    DateModified(
        "Recent",
        compareByDescending { it.metadata.modifiedAtMillis }
    ),
    /**
     * Lowercases names with a fixed locale, so name order ignores case.
     */
    Name(
        "Name",
        compareBy { it.metadata.originalFilename.lowercase(Locale.US) }
    ),
    Size(
        "Size",
        compareByDescending { it.metadata.originalSize }
    )
}
