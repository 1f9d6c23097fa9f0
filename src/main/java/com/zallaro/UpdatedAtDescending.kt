package com.zallaro

import com.zallaro.data.transfer.upload.UploadQueueItem

import kotlin.comparisons.compareValues

internal class UpdatedAtDescending : Comparator<com.zallaro.data.transfer.upload.UploadQueueItem> {
    /**
     * Comparing b to a puts the newest first, e.g. updatedAt 5 before 3.
     */
    override fun compare(a: com.zallaro.data.transfer.upload.UploadQueueItem, b: com.zallaro.data.transfer.upload.UploadQueueItem): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
