package com.zallaro.data.transfer

import android.content.Context
import android.net.Uri
import android.os.Build
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.telegram.TelegramRepository
import com.zallaro.data.transfer.upload.UploadChunkRecord
import com.zallaro.data.transfer.upload.UploadFileDescriptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every public operation runs on the IO dispatcher, so callers may use the main thread.
 */
class TransferRepository(
    private val context: Context,
    private val vaultRepository: VaultRepository,
    private val telegramRepository: TelegramRepository
) {

    companion object

    suspend fun inspectUploadFile(uri: Uri): UploadFileDescriptor = withContext(Dispatchers.IO) {
        val span = TransferBenchmarkTelemetry.start(context, TransferBenchmarkStage.Inspect)
        val metadata = readPickedDocumentMetadata(uri)
        // Telemetry may be off, so the span can be null; a negative size is reported as 0.
        span?.end(
            metadata.size.coerceAtLeast(0L),
            detail = "mime=${metadata.mimeType.ifBlank { "unknown" }}"
        )
        // The descriptor keeps the raw size, even when negative, unlike the clamped telemetry
        // value.
        UploadFileDescriptor(
            uri,
            metadata.displayName,
            metadata.mimeType,
            metadata.size,
            metadata.modifiedAtMillis
        )
    }

    suspend fun encryptAndUpload(
        uploadId: String? = null,
        uri: Uri,
        folderId: String,
        maxParallelChunks: Int? = null,
        resumableChunks: List<UploadChunkRecord> = emptyList(),
        onChunkUploaded: suspend (UploadChunkRecord) -> Unit = {},
        onProgress: (TransferProgress) -> Unit = {}
    ): TransferResult = withContext(Dispatchers.IO) {
        encryptAndUploadOnIo(
            uploadId,
            uri,
            folderId,
            maxParallelChunks,
            resumableChunks,
            onChunkUploaded,
            onProgress
        )
    }

    suspend fun saveDecryptedCopy(recordId: String, destinationUri: Uri): TransferResult =
        withContext(Dispatchers.IO) {
            // A manifest lookup failure is returned as a result, not thrown, and falls back to a
            // fixed message.
            val manifest = loadManifestForRecord(recordId).getOrElse { error ->
                return@withContext TransferResult(false, error.message ?: "Could not read Telegram manifests.")
            }
            val secretKey = vaultRepository.requireVaultSecretKey()
            val metadata = decryptMetadata(manifest, secretKey)
            // Chunks for each record are staged under their own cache folder, keyed by record id.
            val tempDir = File(context.cacheDir, "telegram_downloads/" + manifest.record.id)
            // The destination is opened only after the manifest, key and metadata load, so a
            // missing manifest never truncates it; "w" mode truncates whatever is already there.
            val output = context.contentResolver.openOutputStream(destinationUri, "w")
                ?: return@withContext TransferResult(false, "Could not open the destination file.")
            // Decryption and write errors become a failed result here, but a failure from the
            // vault key or metadata step above still throws to the caller.
            runCatching {
                // use closes the destination stream whether decryption finishes or fails.
                output.use { stream ->
                    decryptManifestToOutput(manifest, metadata, secretKey, stream, tempDir)
                }
            }.fold(
                onSuccess = { TransferResult(true, "Decrypted copy saved from Telegram.") },
                onFailure = { error -> TransferResult(false, error.message ?: "Download failed.") }
            )
        }

    suspend fun saveDecryptedCopyToAppFolder(recordId: String): TransferResult =
        withContext(Dispatchers.IO) {
            val manifest = loadManifestForRecord(recordId).getOrElse { error ->
                return@withContext TransferResult(false, error.message ?: "Could not read Telegram manifests.")
            }
            val secretKey = vaultRepository.requireVaultSecretKey()
            val metadata = decryptMetadata(manifest, secretKey)
            val tempDir = File(context.cacheDir, "telegram_downloads/" + manifest.record.id)
            val folder = exportFolderForMimeType(metadata.mimeType)
            // MediaStore exports need Android 10; older devices write to the public folder directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                saveDecryptedCopyToLegacyPublicFolder(manifest, metadata, secretKey, tempDir, folder)
            } else {
                saveDecryptedCopyToMediaStore(manifest, metadata, secretKey, tempDir, folder)
            }
        }

    suspend fun deleteDriveItems(recordIds: Collection<String>): TransferResult =
        withContext(Dispatchers.IO) {
            deleteDriveItemsOnIo(recordIds)
        }

    suspend fun deleteRemoteUploadChunks(chunks: List<UploadChunkRecord>) {
        withContext(Dispatchers.IO) {
            deleteRemoteUploadChunksOnIo(chunks)
        }
    }

    suspend fun cancelInFlightUpload(uploadId: String) {
        withContext(Dispatchers.IO) {
            // Cancellation is best effort; a failure is ignored.
            telegramRepository.cancelInFlightUpload(uploadId).getOrDefault(Unit)
        }
    }
}
