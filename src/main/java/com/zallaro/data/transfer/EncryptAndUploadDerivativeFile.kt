/*
 * Encrypts a source file chunk by chunk into a per-item cache directory and uploads each encrypted
 * chunk through telegramRepository. It returns a summary of the uploaded chunks, or null if the
 * file is missing, empty, or yields no chunks. ChunkedUploadPlanner picks the chunk size and the
 * expected chunk count from the file length and MIME type. A failed upload throws
 * IllegalStateException to the caller, and the temp directory is removed whatever the outcome.
 */
package com.zallaro.data.transfer

import com.zallaro.data.crypto.FileEncryptor
import com.zallaro.data.telegram.TelegramUploadRequest
import com.zallaro.data.telegram.TelegramUploadedChunk

import java.io.File

import javax.crypto.SecretKey

internal suspend fun TransferRepository.encryptDerivativeFile(
    sourceFile: File,
    itemId: String,
    mimeType: String,
    secretKey: SecretKey
): EncryptedPreviewDerivative? {
    // Returning here, before any directory work, means a missing or zero-length file never creates
    // tempDir.
    if (!sourceFile.exists() || sourceFile.length() <= 0L) return null
    val tempDir = File(context.cacheDir, "telegram_derivative_uploads/$itemId")
    // Clears chunk files left over from an earlier run for the same itemId.
    tempDir.deleteRecursively()
    tempDir.mkdirs()
    val uploadedChunks = mutableListOf<TelegramUploadedChunk>()
    val chunkSize = ChunkedUploadPlanner.chunkSizeFor(sourceFile.length(), mimeType)
    // This count is only passed as totalParts on each upload; the loop stops on an empty chunk,
    // not on this number.
    val totalChunks = ChunkedUploadPlanner.estimatedChunkCount(sourceFile.length(), mimeType)
    var plaintextSize = 0L
    var encryptedSize = 0L
    return try {
        sourceFile.inputStream().buffered().use { input ->
        var index = 0
        while (true) {
            val encryptedFile = File(tempDir, "proxy-$index.stdbin")
            val summary = encryptedFile.outputStream().buffered().use { output ->
                FileEncryptor(secretKey).encryptChunk(input, output, chunkSize, nonce = randomUploadChunkNonce())
            }
            // An empty chunk means the source has been fully consumed.
            if (summary.plaintextSize == 0L) {
                encryptedFile.delete()
                break
            }
            // On failure the chunk is deleted and the exception escapes. Chunks that were already
            // uploaded are not reported back.
            val upload = telegramRepository.uploadEncryptedObject(
                TelegramUploadRequest(itemId + "-proxy", encryptedFile, "", partIndex = index, totalParts = totalChunks)
            ).getOrElse {
                encryptedFile.delete()
                throw IllegalStateException(it.message ?: "Proxy preview upload failed.")
            }
            // The totals only include chunks that uploaded successfully.
            plaintextSize += summary.plaintextSize
            encryptedSize += summary.encryptedSize
            uploadedChunks += TelegramUploadedChunk(index, upload.blobRemoteId, summary.encryptedSize, summary.encryptedSha256Hex)
            encryptedFile.delete()
            index += 1
        }
    }
        if (uploadedChunks.isEmpty()) {
            null
        } else {
            EncryptedPreviewDerivative(mimeType, plaintextSize, encryptedSize, uploadedChunks)
        }
    } finally {
        // Runs on success, on the null result and on a thrown failure alike.
        tempDir.deleteRecursively()
    }
}
