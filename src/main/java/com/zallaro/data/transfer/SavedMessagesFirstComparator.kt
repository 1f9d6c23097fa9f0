package com.zallaro.data.transfer

import com.zallaro.domain.models.DriveFolder

// The Saved Messages folder sorts before all others.
class SavedMessagesFirstComparator<T> : java.util.Comparator<T> {
  /**
   * False sorts before true, so the Saved Messages id compares lowest.
   */
  override fun compare(a: T, b: T): Int = compareValues((a as DriveFolder).id != "telegram:saved_messages", (b as DriveFolder).id != "telegram:saved_messages")
}
