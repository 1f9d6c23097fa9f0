/*
 * Orders files oldest first by last-modified time; equal timestamps compare as equal.
 */
package com.zallaro.data.transfer

import java.io.File

class ImageHdCacheLastModifiedComparator : Comparator<File> {
  override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
