/*
 * Wraps another folder comparator and, only when it reports a tie, orders by name lowercased in
 * the US locale, so letter case alone never separates two folders.
 */
package com.zallaro.data.transfer

import com.zallaro.domain.models.DriveFolder
import java.util.Locale

class FolderNameTieBreakComparator(
  private val previous: Comparator<DriveFolder>
) : Comparator<DriveFolder> {
  override fun compare(a: DriveFolder, b: DriveFolder): Int {
  val previousCompare = previous.compare(a, b)
  return if (previousCompare == 0) {
  compareValues(a.name.lowercase(Locale.US), b.name.lowercase(Locale.US))
} else {
  previousCompare
}
}
}
