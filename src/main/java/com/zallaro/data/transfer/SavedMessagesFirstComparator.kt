package com.zallaro.data.transfer

import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveFolderIds

// The Saved Messages folder sorts before all others.
class SavedMessagesFirstComparator : Comparator<DriveFolder> {
  /**
   * False sorts before true, so the Saved Messages id compares lowest.
   */
  override fun compare(a: DriveFolder, b: DriveFolder): Int = compareValues(a.id != DriveFolderIds.SAVED_MESSAGES, b.id != DriveFolderIds.SAVED_MESSAGES)
}
