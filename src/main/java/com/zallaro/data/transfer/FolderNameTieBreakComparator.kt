package com.zallaro.data.transfer

import com.zallaro.domain.models.DriveFolder

import java.util.Comparator
import java.util.Locale

/**
 * Breaks ties from previous by name, ignoring case; Locale.US keeps lowercasing independent of
 * device locale.
 */
class FolderNameTieBreakComparator<T>(
  private val previous: Comparator<T>
) : java.util.Comparator<T> {
  override fun compare(a: T, b: T): Int {
  val previousCompare = previous.compare(a, b)
  return if (previousCompare == 0) {
  compareValues((a as DriveFolder).name.lowercase(Locale.US), (b as DriveFolder).name.lowercase(Locale.US))
} else {
  previousCompare
}
}
}
