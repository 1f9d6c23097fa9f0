package com.zallaro.data.transfer

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.zallaro.data.crypto.FileEncryptor
import com.zallaro.data.telegram.TelegramDownloadRequest
import com.zallaro.data.telegram.TelegramRepository
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.SecretKey

class TransferRepository(
    private val context: Context,
    private val telegramRepository: TelegramRepository
) {
    private suspend fun downloadAndDecryptManifestChunk(
        manifest: RemoteDriveManifest,
        chunk: RemoteManifestChunk,
        key: SecretKey,
        workingDirectory: File
    ): DownloadedPlaintextChunk {
        val encryptedChunk = File(workingDirectory, "part-${chunk.index}.stdbin")
        val plaintextChunk = File(workingDirectory, "part-${chunk.index}.bin")
        // Clear leftovers from an earlier attempt at the same chunk index so stale bytes cannot be
        // read as this download.
        encryptedChunk.delete()
        plaintextChunk.delete()
        try {
            val downloadSpan = TransferBenchmarkTelemetry.start(
                context = context,
                stage = TransferBenchmarkStage.Download,
                bytes = chunk.encryptedSize,
                chunkCount = 1,
                detail = "chunk=${chunk.index}"
            )
            val download = telegramRepository.downloadEncryptedBlob(
                TelegramDownloadRequest(
                    telegramFileId = chunk.remoteId,
                    destination = encryptedChunk
                )
            )
            // A failed download still closes its span, marked ok=false with the expected size,
            // before aborting.
            download.exceptionOrNull()?.let { error ->
                downloadSpan?.end(
                    bytes = chunk.encryptedSize,
                    chunkCount = 1,
                    detail = "chunk=${chunk.index} ok=false"
                )
                throw IllegalStateException(error.message ?: "Telegram file data download failed.")
            }
            downloadSpan?.end(
                bytes = encryptedChunk.length(),
                chunkCount = 1,
                detail = "chunk=${chunk.index} ok=true"
            )
            val decryptSpan = TransferBenchmarkTelemetry.start(
                context = context,
                stage = TransferBenchmarkStage.Decrypt,
                bytes = chunk.encryptedSize,
                chunkCount = 1,
                detail = "chunk=${chunk.index}"
            )
            val summary = encryptedChunk.inputStream().buffered().use { input ->
                plaintextChunk.outputStream().buffered().use { output ->
                    FileEncryptor(key).decryptChunk(
                        encrypted = input,
                        out = output,
                        expectedEncryptedSha256Hex = chunk.encryptedSha256Hex,
                        digest = MessageDigest.getInstance("SHA-256")
                    )
                }
            }
            decryptSpan?.end(
                bytes = summary.plaintextSize,
                chunkCount = 1,
                detail = "chunk=${chunk.index} ok=true"
            )
            val expectedPlaintextSize = plaintextSizeFromEncrypted(chunk)
            // Both the reported count and the file on disk must match the size derived from the
            // encrypted size.
            if (
                summary.plaintextSize != expectedPlaintextSize ||
                plaintextChunk.length() != expectedPlaintextSize
            ) {
                throw SecurityException("Decrypted file chunk has an unexpected size.")
            }
            return DownloadedPlaintextChunk(
                index = chunk.index,
                file = plaintextChunk,
                plaintextSize = summary.plaintextSize
            )
        } catch (error: Throwable) {
            // Any failure, including a failed size check, removes the plaintext file so a partial
            // or unverified chunk is never left behind.
            plaintextChunk.delete()
            throw error
        } finally {
            // The encrypted copy is removed on both success and failure; only the verified
            // plaintext file outlives this call.
            encryptedChunk.delete()
        }
    }

    private fun mediaStoreCollectionForMimeType(mimeType: String): Uri {
        return when {
            // Anything that is not an image or video goes to Downloads.
            mimeType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
    }

    private fun uniqueDestinationFile(directory: File, requestedName: String): File {
        val safeName = safeFileName(requestedName)
        // With no dot the whole name is the base; ".pdf" has a blank base, so it becomes
        // "telenav-file.pdf".
        val baseName = safeName.substringBeforeLast('.', safeName).ifBlank { "telenav-file" }
        val extension = safeName.substringAfterLast('.', "").takeIf { it.isNotBlank() }?.let { ".$it" }.orEmpty()
        var candidate = File(directory, "$baseName$extension")
        var index = 1
        // Taken names get a counter, so "report.pdf" becomes "report (1).pdf", then "report
        // (2).pdf".
        while (candidate.exists()) {
            candidate = File(directory, "$baseName ($index)$extension")
            index++
        }
        return candidate
    }

    // Case-insensitive comparison that does not leak timing information.
    private fun String.constantTimeEquals(other: String): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        val leftBytes = lowercase(Locale.ROOT).toByteArray()
        val rightBytes = other.lowercase(Locale.ROOT).toByteArray()
        return MessageDigest.isEqual(leftBytes, rightBytes)
    }

    companion object
}
