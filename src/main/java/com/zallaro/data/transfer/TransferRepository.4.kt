package com.zallaro.data.transfer

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.zallaro.domain.models.DriveFileMetadata
import java.io.File
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TransferRepository(
    private val context: Context,
    private val localOriginalRegistry: LocalOriginalRegistry
) {
    companion object

    private suspend fun saveDecryptedCopyToMediaStore(
        manifest: RemoteDriveManifest,
        metadata: DriveFileMetadata,
        key: SecretKey,
        tempDir: File,
        folder: ExportFolder
    ): TransferResult {
        val resolver = context.contentResolver
        val collection = mediaStoreCollectionForMimeType(metadata.mimeType)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safeFileName(metadata.originalFilename))
            // A blank MIME type falls back to generic binary.
            put(MediaStore.MediaColumns.MIME_TYPE, metadata.mimeType.ifBlank { "application/octet-stream" })
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${folder.publicDirectory}/TeleNav")
            // Keeps the entry hidden from other apps until the copy is complete.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val destinationUri = resolver.insert(collection, values)
            ?: return TransferResult(false, "Could not create a destination in ${folder.publicDirectory}/TeleNav.")
        return try {
            resolver.openOutputStream(destinationUri, "w")?.use { output ->
                decryptManifestToOutput(manifest, metadata, key, output, tempDir)
            } ?: error("Could not open the destination file.")
            // values is cleared so the update only flips IS_PENDING to 0, which publishes the
            // finished entry. The name, type and path columns are not rewritten.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(destinationUri, values, null, null)
            TransferResult(true, "Saved to ${folder.publicDirectory}/TeleNav.")
        } catch (throwable: Throwable) {
            // Any failure, including a null output stream, deletes the pending row, so no hidden
            // half-written entry is left behind.
            resolver.delete(destinationUri, null, null)
            TransferResult(false, throwable.message ?: "Save failed.")
        }
    }

    private suspend fun saveDecryptedCopyToLegacyPublicFolder(
        manifest: RemoteDriveManifest,
        metadata: DriveFileMetadata,
        key: SecretKey,
        tempDir: File,
        folder: ExportFolder
    ): TransferResult {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return TransferResult(false, "Allow storage permission to save files to ${folder.publicDirectory}/TeleNav.")
        }
        val directory = File(Environment.getExternalStoragePublicDirectory(folder.publicDirectory), "TeleNav")
        // mkdirs() returns false when the directory already exists, so success is judged by
        // exists() below rather than by this result.
        directory.mkdirs()
        if (!directory.exists()) return TransferResult(false, "Could not create ${folder.publicDirectory}/TeleNav.")

        val destination = uniqueDestinationFile(directory, metadata.originalFilename)
        return try {
            destination.outputStream().buffered().use { output ->
                decryptManifestToOutput(manifest, metadata, key, output, tempDir)
            }
            TransferResult(true, "Saved to ${folder.publicDirectory}/TeleNav.")
        } catch (throwable: Throwable) {
            // A partial file from a failed decrypt is removed so the folder never keeps a
            // truncated copy.
            destination.delete()
            TransferResult(false, throwable.message ?: "Save failed.")
        }
    }

    suspend fun preparePreviewFile(recordId: String, allowLocalOriginal: Boolean = true): TransferPreview =
        withContext(Dispatchers.IO) {
            // A mutex keyed by recordId serialises preview preparation per record, so two calls
            // for the same record cannot work on its file at once.
            val mutex = previewMutex(recordId)
            mutex.withLock { preparePreviewFileLocked(recordId, allowLocalOriginal) }
        }

    fun markLocalOriginalStale(recordId: String) {
        localOriginalRegistry.markStale(recordId)
    }
}
