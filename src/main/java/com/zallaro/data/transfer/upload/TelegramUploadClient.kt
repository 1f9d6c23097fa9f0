/*
 * Turns one chunk upload into a repository request and returns the repository's Result unchanged.
 * RetryManager then checks that Result for success, cancellation or a retry.
 */
package com.zallaro.data.transfer.upload

import com.zallaro.data.telegram.TelegramRepository
import com.zallaro.data.telegram.TelegramUploadRequest
import com.zallaro.data.telegram.TelegramUploadResult
import java.io.File

class TelegramUploadClient(
    private val telegramRepository: TelegramRepository
) {
    suspend fun uploadChunk(
        itemId: String,
        chunkFile: File,
        partIndex: Int,
        totalParts: Int?,
        onProgress: (Long, Long) -> Unit
    ): Result<TelegramUploadResult> {
        // Each chunk request carries an empty JSON object as its manifest and sends the chunk file
        // as the encrypted blob. totalParts may be null.
        val request = TelegramUploadRequest(
            driveItemId = itemId,
            encryptedBlob = chunkFile,
            encryptedManifestJson = "{}",
            partIndex = partIndex,
            totalParts = totalParts,
            onUploadProgress = onProgress
        )
        return telegramRepository.uploadEncryptedObject(request)
    }
}
