/*
 * Holds one upload's persisted progress as an immutable record and derives a display fraction and
 * state groupings from it. Progress changes are made by copying the item with new byte, chunk and
 * state values.
 */
package com.zallaro.data.transfer.upload

data class UploadQueueItem(
    val uploadId: String,
    val sourceUri: String,
    val sourceModifiedAtMillis: Long = 0L,
    val sourceFingerprint: String = "",
    val folderId: String,
    val fileName: String,
    val mimeType: String,
    val fileSize: Long,
    val chunkSize: Long,
    val uploadState: UploadQueueState,
    val uploadedBytes: Long = 0L,
    val totalBytes: Long = fileSize,
    val completedChunks: Int = 0,
    val totalChunks: Int = 1,
    val retryCount: Int = 0,
    val message: String = "",
    val speedBytesPerSecond: Long = 0L,
    val etaSeconds: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
) {
    val fraction: Float
        get() {
            // Divides by totalBytes, falling back to fileSize. If neither is positive, a COMPLETED
            // item reports 1 and any other reports 0. Example: 512 of 2048 bytes gives 0.25, and
            // any overshoot is clamped to 1.
            val total = totalBytes.takeIf { it > 0L } ?: fileSize.takeIf { it > 0L } ?: return if (
                uploadState == UploadQueueState.COMPLETED
            ) {
                1f
            } else {
                0f
            }
            return (uploadedBytes.toFloat() / total).coerceIn(0f, 1f)
        }

    val isActive: Boolean
        get() = uploadState == UploadQueueState.PREPARING ||
            uploadState == UploadQueueState.UPLOADING ||
            uploadState == UploadQueueState.COMPLETING

    /**
     * STALLED, PAUSED, FAILED and QUEUED belong to neither the active nor the terminal group.
     */
    val isTerminal: Boolean
        get() = uploadState == UploadQueueState.COMPLETED || uploadState == UploadQueueState.CANCELLED
}
