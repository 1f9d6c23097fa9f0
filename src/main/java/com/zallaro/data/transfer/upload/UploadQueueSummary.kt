/*
 * Aggregate file counts and byte totals for the whole upload queue.
 */
package com.zallaro.data.transfer.upload

data class UploadQueueSummary(
    val totalFiles: Int,
    val activeFiles: Int,
    val completedFiles: Int,
    val failedFiles: Int,
    val uploadedBytes: Long,
    val totalBytes: Long,
    val speedBytesPerSecond: Long,
) {
    val fraction: Float
        get() = if (totalBytes > 0L) {
            (uploadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
        } else {
            // An empty total reports 0, unlike a single COMPLETED item, which reports 1.
            0f
        }
}
