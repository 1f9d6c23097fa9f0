/*
 * Result of a local-original lookup: either a hit carrying the record and its URI, a miss with no
 * data, or a stale record plus a reason.
 */
package com.zallaro.data.transfer

import android.net.Uri

sealed interface LocalOriginalLookup {
    data class Hit(val record: LocalOriginalRecord, val uri: Uri) : LocalOriginalLookup
    data object Miss : LocalOriginalLookup
    data class Stale(val record: LocalOriginalRecord, val reason: String) : LocalOriginalLookup
}
