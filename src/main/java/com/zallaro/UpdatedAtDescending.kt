/*
 * Orders upload queue items newest first by swapping the arguments compared on updatedAt.
 */
package com.zallaro

import com.zallaro.data.transfer.upload.UploadQueueItem

internal class UpdatedAtDescending : Comparator<UploadQueueItem> {
    override fun compare(a: UploadQueueItem, b: UploadQueueItem): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
