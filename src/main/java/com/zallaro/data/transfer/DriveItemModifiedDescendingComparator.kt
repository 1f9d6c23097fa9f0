/*
 * Orders drive items by modification time, largest first, by passing b before a to compareValues.
 * Equal timestamps compare as zero.
 */
package com.zallaro.data.transfer

import com.zallaro.domain.models.DriveItem

/**
 * Sorts newest first by modifiedAtMillis.
 */
class DriveItemModifiedDescendingComparator : Comparator<DriveItem> {
    override fun compare(a: DriveItem, b: DriveItem): Int {
        return compareValues(
            b.metadata.modifiedAtMillis,
            a.metadata.modifiedAtMillis
        )
    }
}
