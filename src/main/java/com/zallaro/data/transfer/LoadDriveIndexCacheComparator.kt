package com.zallaro.data.transfer

/**
 * Orders DriveItems newest first by modifiedAtMillis; other types throw ClassCastException.
 */
class LoadDriveIndexCacheComparator<T> : java.util.Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues((b as com.zallaro.domain.models.DriveItem).metadata.modifiedAtMillis, (a as com.zallaro.domain.models.DriveItem).metadata.modifiedAtMillis)
}
