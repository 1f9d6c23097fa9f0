package com.zallaro.data.transfer

/**
 * Orders files oldest first; missing files report lastModified 0 and sort first.
 */
class ImageHdCacheLastModifiedComparator<T> : java.util.Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues((a as java.io.File).lastModified(), (b as java.io.File).lastModified())
}
