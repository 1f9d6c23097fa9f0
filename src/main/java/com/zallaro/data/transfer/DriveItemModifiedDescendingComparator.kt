package com.zallaro.data.transfer

import com.zallaro.domain.models.DriveItem

/**
 * Sorts newest first by modifiedAtMillis; arguments that are not DriveItem throw
 * ClassCastException.
 */
class DriveItemModifiedDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (b as DriveItem).metadata.modifiedAtMillis,
            (a as DriveItem).metadata.modifiedAtMillis
        )
    }
}
