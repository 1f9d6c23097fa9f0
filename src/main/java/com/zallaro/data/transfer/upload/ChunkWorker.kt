/*
 * Uploads one chunk file by running the upload client's call inside the retry manager, so
 * transient failures are retried and a final failure surfaces as ChunkUploadException.
 */
package com.zallaro.data.transfer.upload

import com.zallaro.data.telegram.TelegramUploadResult
import java.io.File

class ChunkWorker(
    private val telegramUploadClient: TelegramUploadClient,
    private val retryManager: RetryManager
) {
    suspend fun upload(
        itemId: String,
        chunkFile: File,
        partIndex: Int,
        totalParts: Int?,
        onProgress: (Long, Long) -> Unit
    ): TelegramUploadResult {
        // The attempt number is ignored, so every retry resends the whole file and reuses
        // onProgress, and reported progress can start over.
        return retryManager.retryChunk(partIndex) {
            telegramUploadClient.uploadChunk(
                itemId = itemId,
                chunkFile = chunkFile,
                partIndex = partIndex,
                totalParts = totalParts,
                onProgress = onProgress
            )
        }
    }
}
