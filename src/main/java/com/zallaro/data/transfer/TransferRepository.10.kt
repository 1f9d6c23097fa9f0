package com.zallaro.data.transfer

import android.content.Context
import android.os.Environment
import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.Hashing
import com.zallaro.data.crypto.MetadataEncryptor
import com.zallaro.domain.models.DriveFileMetadata
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex

class TransferRepository(
    private val context: Context,
) {
    private val previewLocks = mutableMapOf<String, Mutex>()
    internal val remoteManifestCache = ConcurrentHashMap<String, RemoteDriveManifest>()
    internal val remoteManifestSourceCache = ConcurrentHashMap<String, RemoteManifestSource>()

    private suspend fun loadManifestForRecord(recordId: String): Result<RemoteDriveManifest> =
        remoteManifestCache[recordId]?.let { cached ->
            Result.success(cached)
        } ?: loadRemoteManifestSources(null).mapCatching { loaded ->
            val manifests = loaded.sources.map { it.manifest }
            // A single-record miss refreshes the whole cache from the full listing.
            replaceRemoteManifestSourceCache(loaded.sources)
            manifests.firstOrNull { it.record.id == recordId }
                ?: throw IllegalStateException("Drive item was not found in Telegram Saved Messages.")
        }

    internal fun replaceRemoteManifestSourceCache(sources: List<RemoteManifestSource>) {
        // Between these clears and the merge, lookups miss and loadManifestForRecord reloads from
        // the remote listing.
        remoteManifestCache.clear()
        remoteManifestSourceCache.clear()
        mergeRemoteManifestSourceCache(sources)
    }

    internal fun mergeRemoteManifestSourceCache(sources: List<RemoteManifestSource>) {
        sources.forEach { source ->
            remoteManifestCache[source.manifest.record.id] = source.manifest
            remoteManifestSourceCache[source.manifest.record.id] = source
        }
    }

    private fun decryptMetadata(
        manifest: RemoteDriveManifest,
        secretKey: SecretKey,
    ): DriveFileMetadata =
        MetadataEncryptor(AesGcmCryptoEngine(secretKey)).decrypt(manifest.record.encryptedMetadataPayload())

    private suspend fun decryptManifestToOutput(
        manifest: RemoteDriveManifest,
        metadata: DriveFileMetadata,
        secretKey: SecretKey,
        output: OutputStream,
        chunksDir: File,
    ) {
        check(manifest.chunks.isNotEmpty()) { "Telegram manifest has no encrypted file data." }
        val digest = MessageDigest.getInstance("SHA-256")
        // Clears leftovers from an earlier run so stale temp files never mix with this download.
        chunksDir.deleteRecursively()
        chunksDir.mkdirs()
        val sortedChunks = manifest.chunks.sortedBy { it.index }
        val action = TransferDeviceProfile.from(context)
        // chunked() rejects a size below 1, so the worker count is forced to at least one.
        val downloadWorkers = ChunkedUploadPlanner.parallelDownloadCountFor(
            metadata.originalSize,
            action.maxDownloadWorkers,
            action.stableNetwork,
        ).coerceAtLeast(1)
        try {
            // Each batch is downloaded and decrypted in parallel, then written in chunk order while hashing.
            sortedChunks.chunked(downloadWorkers).forEach { batch ->
                val decrypted = supervisorScope {
                    batch.map { chunk ->
                        async {
                            val remote = manifest.findRemoteChunk(chunk.id)
                                ?: error("Telegram encrypted data is incomplete.")
                            // A random suffix keeps temp names distinct even when two entries
                            // share a chunk id.
                            val encryptedTempFile = File(chunksDir, "${chunk.id}-${UUID.randomUUID()}.enc")
                            val plainTempFile = File(chunksDir, "${chunk.id}-${UUID.randomUUID()}.plain")
                            try {
                                context.useSessionSafely {
                                    downloadDocument(remote, encryptedTempFile)
                                }
                                chunk.verifyEncryptedTempFile(encryptedTempFile)
                                val payload = chunk.toEncryptedPayload(
                                    ciphertext = encryptedTempFile.readBytes(),
                                    associatedData = chunk.toAssociatedData(remote.fileId),
                                )
                                secretKey.decryptChunkPayloadTo(payload, plainTempFile)
                                DownloadedPlaintextChunk(chunk.index, plainTempFile)
                            } catch (error: Throwable) {
                                // On success the plaintext file passes to DownloadedPlaintextChunk
                                // and is deleted once copied; only a failed chunk deletes it here.
                                plainTempFile.delete()
                                throw error
                            } finally {
                                encryptedTempFile.delete()
                            }
                        }
                    }.awaitAll()
                }
                // Chunks must reach the digest and output in index order, or the whole-file hash
                // cannot match.
                decrypted.sortedBy { it.index }.forEach { temp ->
                    FileInputStream(temp.file).buffered().use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 32)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                    temp.file.delete()
                }
            }
            output.flush()
            // All bytes are already written to output before this check, so a mismatch throws
            // after output has received the data.
            check(Hashing.toHex(digest.digest()).constantTimeEquals(metadata.contentSha256Hex)) {
                "Downloaded file hash does not match Telegram metadata."
            }
        } catch (error: SecurityException) {
            // Only SecurityException is rewrapped; other failures propagate unchanged.
            throw IllegalStateException(error.message ?: "Downloaded file failed authentication.")
        } finally {
            chunksDir.deleteRecursively()
        }
    }

    private fun previewMutex(recordId: String): Mutex =
        synchronized(previewLocks) {
            previewLocks.getOrPut(recordId) { Mutex() }
        }

    /**
     * Example: " a/b:c.txt " becomes "a_b_c.txt"; names are cut to 120 characters, and a blank
     * result falls back to a default.
     */
    private fun safeFileName(fileName: String): String =
        fileName.trim()
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .take(120)
            .ifBlank { "telenav-preview" }

    private fun exportFolderForMimeType(mimeType: String): ExportFolder =
        when {
            mimeType.startsWith("image/") -> ExportFolder(Environment.DIRECTORY_PICTURES)
            mimeType.startsWith("video/") -> ExportFolder(Environment.DIRECTORY_MOVIES)
            else -> ExportFolder(Environment.DIRECTORY_DOWNLOADS)
        }

    companion object
}
