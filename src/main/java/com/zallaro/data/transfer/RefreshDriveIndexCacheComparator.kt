/*
 * Equal modifiedAtMillis values compare as 0, so the calling sort decides how those items are
 * placed.
 */
package com.zallaro.data.transfer

import com.zallaro.domain.models.DriveItem

/**
 * Orders DriveItems newest first by modifiedAtMillis.
 */
class RefreshDriveIndexCacheComparator : Comparator<DriveItem> {
  override fun compare(a: DriveItem, b: DriveItem): Int = compareValues(b.metadata.modifiedAtMillis, a.metadata.modifiedAtMillis)
}
