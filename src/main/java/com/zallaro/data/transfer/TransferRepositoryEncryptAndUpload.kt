package com.zallaro.data.transfer

import android.net.Uri
import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.Hashing
import com.zallaro.data.crypto.MetadataEncryptor
import com.zallaro.data.telegram.TelegramRemoteManifest
import com.zallaro.data.telegram.TelegramUploadRequest
import com.zallaro.data.telegram.TelegramUploadResult
import com.zallaro.data.transfer.upload.UploadChunkRecord
import com.zallaro.domain.models.DriveFileMetadata
import com.zallaro.domain.models.DriveItemStatus
import com.zallaro.domain.models.EncryptedDriveRecord
import com.zallaro.util.Base64Codec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Runs one upload end to end: chunked encryption and upload, optional preview derivatives, the
 * encrypted manifest upload and the local cache updates.
 */
private class TransferRepositoryEncryptAndUpload(
    private val uploadId: String?,
    private val repository: TransferRepository,
    private val uri: Uri,
    private val folderId: String,
    private val resumableChunks: List<UploadChunkRecord>,
    private val onProgress: (TransferProgress) -> Unit,
    private val maxParallelChunks: Int?,
    private val onChunkUploaded: suspend (UploadChunkRecord) -> Unit
) {

    /**
     * Expected failures come back as a failed TransferResult. Unexpected errors after the chunk
     * stage are rethrown once temporary files are removed.
     */
    suspend operator fun invoke(scope: CoroutineScope): TransferResult {
        // A blank or null upload id gets a fresh random id, so in practice no resumable chunk
        // matches it and every chunk is uploaded again.
        val itemId = uploadId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val pickedDocument = repository.readPickedDocumentMetadata(uri)
        val outputDir = repository.encryptedUploadDir(itemId)
        outputDir.mkdirs()
        val vaultKey = repository.vaultRepository.requireVaultSecretKey()
        // A blank folder id falls back to saved messages.
        val selectedFolderId = folderId.takeIf { it.isNotBlank() } ?: "telegram:saved_messages"
        var totalChunksForProgress = ChunkedUploadPlanner.estimatedUploadChunkCount(
            plaintextSize = pickedDocument.size,
            mimeType = pickedDocument.mimeType
        )
        // Negative sizes are treated as unknown (zero) for progress purposes.
        val expectedPlaintextBytes = pickedDocument.size.takeIf { it > 0L } ?: 0L
        var expectedEncryptedBytes = repository.estimatedEncryptedBytes(
            plaintextSize = pickedDocument.size,
            totalChunks = totalChunksForProgress
        )
        val createdAt = System.currentTimeMillis()

        publishProgress(
            onProgress = onProgress,
            pickedDocument = pickedDocument,
            totalChunksForProgress = totalChunksForProgress,
            expectedPlaintextBytes = expectedPlaintextBytes,
            expectedEncryptedBytes = expectedEncryptedBytes,
            stage = TransferStage.Preparing,
            completedChunks = 0,
            processedBytes = 0L,
            overallFraction = 0.01f
        )

        // Preview derivatives are built on the IO dispatcher while the chunks upload.
        val previewDerivativeJob = scope.async(Dispatchers.IO) {
            prepareUploadPreviewArtifactsWithRetry(
                context = repository.context,
                displayName = pickedDocument.displayName,
                mimeType = pickedDocument.mimeType,
                sourceSize = pickedDocument.size,
                artifactSeed = itemId
            )
        }
        var previewDerivatives: UploadPreviewArtifacts? = null
        // The hash and thumbnail fields are filled in after the upload, once they are known.
        val metadata = DriveFileMetadata(
            name = pickedDocument.displayName,
            mimeType = pickedDocument.mimeType,
            size = pickedDocument.size,
            createdAt = createdAt,
            modifiedAt = pickedDocument.modifiedAtMillis,
            plaintextHash = "",
            folderId = selectedFolderId,
            thumbnailMimeType = "",
            thumbnailData = ""
        )
        val plaintextDigest = MessageDigest.getInstance("SHA-256")
        var processedPlaintextBytes = 0L
        var encryptedBytesTotal = 0L

        // Cancels the preview job when it delivered nothing and removes the temporary upload files.
        fun cleanupTemporaryFiles() {
            // The preview job is cancelled only when its result was never taken. A result that was
            // taken is not cancelled, but its video output directory is deleted.
            if (previewDerivatives == null) {
                previewDerivativeJob.cancel()
            }
            previewDerivatives?.videoDerivatives?.outputDir?.deleteRecursively()
            outputDir.deleteRecursively()
        }

        // Only chunks recorded for this same item id, marked uploaded, with a part id, a checksum
        // and positive sizes are reused. They are keyed by chunk index, so a later record for the
        // same index replaces an earlier one.
        val reusableChunksByIndex = resumableChunks
            .filter { it.uploadId == itemId && it.uploaded && it.telegramPartId.isNotBlank() && it.checksum.isNotBlank() && it.encryptedSize > 0L && it.plaintextSize > 0L }
            .associateBy { it.chunkIndex }
        val reusableChunkTail = reusableChunksByIndex.keys.maxOrNull() ?: -1
        try {
            val progressLock = Any()
            // These counters are shared by chunk workers that run concurrently.
            val completedPlaintextBytes = AtomicLong(0L)
            val completedUploadedChunks = AtomicInteger(0)
            val chunkEncryptedBytesByIndex = ConcurrentHashMap<Int, Long>()

            val input = repository.context.contentResolver.openInputStream(uri)
                ?.buffered()
            // This returns before any chunk is read, so the cleanup is done inline here.
            if (input == null) {
                previewDerivativeJob.cancel()
                outputDir.deleteRecursively()
                return TransferResult(false, "Could not open the selected file.")
            }
            // Any failure of the chunk pipeline, cancellation included, becomes a failed result.
            val uploadedChunks = try {
                supervisorScope {
                    input.chunked(
                        repository = repository,
                        reusableChunksByIndex = reusableChunksByIndex,
                        reusableChunkTail = reusableChunkTail,
                        outputDir = outputDir,
                        nextPlaintextOffset = { processedPlaintextBytes },
                        updatePlaintextOffset = { processedPlaintextBytes = it },
                        completedPlaintextBytes = completedPlaintextBytes,
                        progressLock = progressLock,
                        completedUploadedChunks = completedUploadedChunks,
                        chunkEncryptedBytesByIndex = chunkEncryptedBytesByIndex,
                        maxParallelChunks = maxParallelChunks,
                        key = vaultKey,
                        plaintextDigest = plaintextDigest,
                        expectedPlaintextBytes = expectedPlaintextBytes,
                        expectedEncryptedBytes = expectedEncryptedBytes,
                        onProgress = onProgress,
                        pickedDocument = pickedDocument,
                        totalChunksForProgress = totalChunksForProgress,
                        uploadId = itemId,
                        onChunkUploaded = onChunkUploaded
                    )
                }
            } catch (failure: Throwable) {
                // This catches every Throwable, cancellation included, and turns it into a failed
                // result instead of rethrowing. The preview job is cancelled and the work
                // directory is deleted before returning.
                val result = failure.toUploadFailureResult()
                previewDerivativeJob.cancel()
                outputDir.deleteRecursively()
                return result
            }
            // An empty stream yields no chunks. Nothing has been uploaded at this point, only
            // local files are removed.
            if (uploadedChunks.isEmpty()) {
                cleanupTemporaryFiles()
                return TransferResult(false, "Selected file was empty.")
            }
            encryptedBytesTotal = uploadedChunks.sumOf { it.encryptedSize }
            totalChunksForProgress = uploadedChunks.size
            // The estimate is raised to the real total so that progress never reports more bytes
            // done than expected.
            expectedEncryptedBytes = max(expectedEncryptedBytes, encryptedBytesTotal)

            publishProgress(
                onProgress = onProgress,
                pickedDocument = pickedDocument,
                totalChunksForProgress = totalChunksForProgress,
                expectedPlaintextBytes = expectedPlaintextBytes,
                expectedEncryptedBytes = expectedEncryptedBytes,
                stage = TransferStage.Finalizing,
                completedChunks = uploadedChunks.size,
                processedBytes = encryptedBytesTotal,
                overallFraction = transferOverallFraction(
                    expectedPlaintextBytes = expectedPlaintextBytes,
                    expectedEncryptedBytes = expectedEncryptedBytes,
                    processedPlaintextBytes = processedPlaintextBytes,
                    finalizedEncryptedBytes = encryptedBytesTotal,
                    finalizingProcessedBytes = 0L
                )
            )

            // Preview generation gets at most 20 seconds; the upload goes on without it.
            previewDerivatives = runCatching {
                // A timeout gives null, and runCatching also absorbs a failed or cancelled preview
                // job. Either way the upload finishes without a thumbnail or playback proxy.
                withTimeoutOrNull(20_000L) { previewDerivativeJob.await() }
            }.getOrNull()
            if (previewDerivatives == null) {
                previewDerivativeJob.cancel()
            }
            // A negative reported size is replaced by the number of bytes actually read. A size of
            // zero is kept as it is.
            val finalMetadata = metadata.copy(
                size = pickedDocument.size.takeIf { it >= 0L } ?: processedPlaintextBytes,
                plaintextHash = Hashing.toHex(plaintextDigest.digest()),
                thumbnailMimeType = previewDerivatives?.thumbnail?.mimeType.orEmpty(),
                thumbnailData = previewDerivatives?.thumbnail?.bytes
                    ?.let(Base64Codec::encode)
                    .orEmpty()
            )
            val metadataEncryptor = MetadataEncryptor(AesGcmCryptoEngine(key = vaultKey))
            val encryptedMetadata = metadataEncryptor.encrypt(finalMetadata)
            val record = EncryptedDriveRecord(
                id = itemId,
                nonce = Base64Codec.encode(encryptedMetadata.nonce),
                ciphertext = Base64Codec.encode(encryptedMetadata.ciphertext),
                encryptedSize = encryptedBytesTotal,
                status = DriveItemStatus.Uploaded,
                telegramMessageId = uploadedChunks.firstOrNull()?.blobRemoteId,
                null,
                chunks = uploadedChunks.map { it.blobRemoteId },
                chunkCount = uploadedChunks.size,
                uploadedAt = createdAt
            )
            var playbackProxyManifest: EncryptedPreviewDerivative? = null
            val playbackVideo = previewDerivatives?.videoDerivatives?.playbackVideo
            if (playbackVideo != null) {
                publishProgress(
                    onProgress = onProgress,
                    pickedDocument = pickedDocument,
                    totalChunksForProgress = totalChunksForProgress,
                    expectedPlaintextBytes = expectedPlaintextBytes,
                    expectedEncryptedBytes = expectedEncryptedBytes,
                    stage = TransferStage.Finalizing,
                    completedChunks = uploadedChunks.size,
                    processedBytes = record.encryptedSize,
                    overallFraction = transferOverallFraction(
                        expectedPlaintextBytes = expectedPlaintextBytes,
                        expectedEncryptedBytes = expectedEncryptedBytes,
                        processedPlaintextBytes = processedPlaintextBytes,
                        finalizedEncryptedBytes = encryptedBytesTotal,
                        finalizingProcessedBytes = 0L
                    )
                )
                // If the proxy upload fails, the proxy is dropped and the manifest is built
                // without it.
                playbackProxyManifest = runCatching {
                    repository.encryptAndUploadDerivativeFile(
                        idPrefix = itemId,
                        file = playbackVideo,
                        mimeType = "video/mp4",
                        vaultKey = vaultKey
                    )
                }.getOrNull()
            }
            val manifestMeasurement = TransferBenchmarkTelemetry.start(
                context = repository.context,
                stage = TransferBenchmarkStage.Manifest,
                itemCount = uploadedChunks.size
            )
            val encryptedManifest = EncryptedManifestBuilder.build(
                record = record,
                uploadedChunks = uploadedChunks,
                playbackProxyManifest = playbackProxyManifest
            )
            // The manifest is written inside outputDir, so the cleanup deletes it too.
            val manifestFile = File(outputDir, "manifest.json")
            manifestFile.writeText(encryptedManifest)
            // The finalizing budget is 256 KiB or 5% of the expected encrypted bytes, whichever is
            // larger. It is raised to the manifest file length when that is bigger.
            val manifestFinalizingTotalBytes = max(
                finalizingBytesForProgress(expectedEncryptedBytes),
                manifestFile.length()
            )
            publishProgress(
                onProgress = onProgress,
                pickedDocument = pickedDocument,
                totalChunksForProgress = totalChunksForProgress,
                expectedPlaintextBytes = expectedPlaintextBytes,
                expectedEncryptedBytes = expectedEncryptedBytes,
                stage = TransferStage.Finalizing,
                completedChunks = uploadedChunks.size,
                processedBytes = record.encryptedSize,
                overallFraction = transferOverallFraction(
                    expectedPlaintextBytes = expectedPlaintextBytes,
                    expectedEncryptedBytes = expectedEncryptedBytes,
                    processedPlaintextBytes = processedPlaintextBytes,
                    finalizedEncryptedBytes = encryptedBytesTotal,
                    finalizingProcessedBytes = 0L
                )
            )
            val result = repository.telegramRepository.uploadEncryptedObject(
                TelegramUploadRequest(
                    itemId = itemId,
                    file = manifestFile,
                    manifestJson = encryptedManifest,
                    null,
                    chunkCount = uploadedChunks.size,
                    onProgress = { finalizingProcessedBytes, finalizingTotalBytes ->
                        val totalBytes = max(finalizingTotalBytes, manifestFile.length().coerceAtLeast(1L))
                        val scaledFinalizingBytes = finalizingProcessedBytes
                            .coerceIn(0L, totalBytes)
                            .let { processed ->
                                val fraction = processed.toFloat() / totalBytes.toFloat()
                                (fraction * manifestFinalizingTotalBytes).toLong()
                            }
                        publishProgress(
                            onProgress = onProgress,
                            pickedDocument = pickedDocument,
                            totalChunksForProgress = totalChunksForProgress,
                            expectedPlaintextBytes = expectedPlaintextBytes,
                            expectedEncryptedBytes = expectedEncryptedBytes,
                            stage = TransferStage.Finalizing,
                            completedChunks = uploadedChunks.size,
                            processedBytes = record.encryptedSize + finalizingProcessedBytes,
                            overallFraction = transferOverallFraction(
                                expectedPlaintextBytes = expectedPlaintextBytes,
                                expectedEncryptedBytes = expectedEncryptedBytes,
                                processedPlaintextBytes = processedPlaintextBytes,
                                finalizedEncryptedBytes = encryptedBytesTotal,
                                finalizingProcessedBytes = scaledFinalizingBytes
                            )
                        )
                    }
                )
            )
            val uploadFailure = result.exceptionOrNull()
            return if (uploadFailure == null) {
                val manifestUploadResult: TelegramUploadResult = result.getOrThrow()
                val manifest = TelegramRemoteManifest(
                    remoteMessageId = manifestUploadResult.manifestRemoteId,
                    manifestJson = encryptedManifest,
                    createdAt = System.currentTimeMillis()
                )
                // The local original is registered only after the manifest upload succeeds.
                repository.localOriginalRegistry.register(itemId, uri, finalMetadata)
                // If the manifest cannot be parsed, the caches are left untouched and the upload
                // is still reported as successful.
                repository.parseRemoteManifest(manifest)?.let { parsedManifest ->
                    val source = RemoteManifestSource(
                        telegramManifest = manifest,
                        manifest = parsedManifest
                    )
                    repository.mergeRemoteManifestSourceCache(listOf(source))
                    repository.scheduleRemoteMasterIndexRefresh(source)
                    repository.manifestToDriveItem(
                        manifest = parsedManifest,
                        metadataEncryptor = MetadataEncryptor(AesGcmCryptoEngine(key = vaultKey))
                    )?.let { item ->
                        repository.saveDriveIndexCache(
                            (listOf(item) + repository.loadDriveIndexCache().filterNot { it.id == item.id })
                                .sortedByDescending { it.uploadedAt }
                        )
                    }
                }
                manifestMeasurement?.end(
                    totalBytes = manifestFile.length(),
                    itemCount = uploadedChunks.size,
                    detail = "ok=true"
                )
                // Success is always reported as fully complete, whatever the estimates said.
                publishProgress(
                    onProgress = onProgress,
                    pickedDocument = pickedDocument,
                    totalChunksForProgress = totalChunksForProgress,
                    expectedPlaintextBytes = expectedPlaintextBytes,
                    expectedEncryptedBytes = expectedEncryptedBytes,
                    stage = TransferStage.Finalizing,
                    completedChunks = uploadedChunks.size,
                    processedBytes = record.encryptedSize + manifestFile.length(),
                    overallFraction = 1f
                )
                TransferResult(
                    success = true,
                    message = "Uploaded ${pickedDocument.displayName} to ${repository.folderNameForId(selectedFolderId)}."
                )
            } else {
                manifestMeasurement?.end(
                    totalBytes = manifestFile.length(),
                    itemCount = uploadedChunks.size,
                    detail = "ok=false"
                )
                // The playback proxy is useless without a manifest, so its chunks are removed best-effort.
                val orphanMessageIds = listOfNotNull(
                    playbackProxyManifest?.chunks?.map { it.blobRemoteId }
                ).flatten().filter { it.isNotBlank() }
                if (orphanMessageIds.isNotEmpty()) {
                    runCatching {
                        repository.telegramRepository.deleteEncryptedObjects(orphanMessageIds)
                    }
                }
                TransferResult(
                    success = false,
                    message = "Telegram manifest upload failed. Uploaded chunks were kept for repair; retry will rebuild the manifest, cancel will remove them: ${uploadFailure.message ?: "TDLib unavailable."}"
                )
            }.also {
                cleanupTemporaryFiles()
            }
        } catch (failure: Throwable) {
            cleanupTemporaryFiles()
            throw failure
        }
    }

    /**
     * partIndex is zero-based, so the message shows it one-based.
     */
    private fun Throwable.toUploadFailureResult(): TransferResult = when (this) {
        is ChunkUploadException -> TransferResult(
            success = false,
            message = "Telegram file upload failed at part ${partIndex + 1}. Only that chunk was retried; nothing was saved to a device-only index: ${cause?.message ?: "TDLib unavailable."}"
        )
        else -> TransferResult(false, message ?: "Upload failed.")
    }

    /**
     * For 10,485,760 expected bytes this gives 524,288. Below 5,242,880 bytes the 262,144 floor
     * applies.
     */
    private fun finalizingBytesForProgress(expectedEncryptedBytes: Long): Long =
        max(256L * 1024L, expectedEncryptedBytes / 20L)

    // Encryption, upload and finalizing are weighted 8%, 88% and 4% of the overall progress.
    private fun transferOverallFraction(
        expectedPlaintextBytes: Long,
        expectedEncryptedBytes: Long,
        processedPlaintextBytes: Long,
        finalizedEncryptedBytes: Long,
        finalizingProcessedBytes: Long
    ): Float {
        // When the expected size is unknown (zero), the total becomes the bytes processed so far,
        // with a minimum of 1. Encryption then counts as 0 before any byte is read and as 1 after.
        val totalPlaintextBytes = expectedPlaintextBytes
            .takeIf { it > 0L }
            ?: max(processedPlaintextBytes, 1L)
        val totalEncryptedBytes = max(
            expectedEncryptedBytes,
            max(finalizedEncryptedBytes, 1L)
        )
        val totalFinalizingBytes = finalizingBytesForProgress(expectedEncryptedBytes)
        val encryptFraction = processedPlaintextBytes
            .coerceIn(0L, totalPlaintextBytes)
            .toFloat() / totalPlaintextBytes.toFloat()
        val uploadFraction = finalizedEncryptedBytes
            .coerceIn(0L, totalEncryptedBytes)
            .toFloat() / totalEncryptedBytes.toFloat()
        val finalizeFraction = finalizingProcessedBytes
            .coerceIn(0L, totalFinalizingBytes)
            .toFloat() / totalFinalizingBytes.toFloat()
        // For example, finished encryption, half the bytes uploaded and no finalizing gives 0.08 +
        // 0.44 = 0.52.
        return (
            encryptFraction * 0.08f +
                uploadFraction * 0.88f +
                finalizeFraction * 0.04f
            ).coerceIn(0f, 1f)
    }

    private fun publishProgress(
        onProgress: (TransferProgress) -> Unit,
        pickedDocument: PickedDocumentMetadata,
        totalChunksForProgress: Int,
        expectedPlaintextBytes: Long,
        expectedEncryptedBytes: Long,
        stage: TransferStage,
        completedChunks: Int,
        processedBytes: Long,
        overallFraction: Float?
    ) {
        // The chunk count is reported as at least 1. The byte total is the largest of the expected
        // plaintext, expected encrypted and processed bytes.
        onProgress(
            TransferProgress(
                displayName = pickedDocument.displayName,
                stage = stage,
                completedChunks = completedChunks.coerceAtLeast(0),
                totalChunks = totalChunksForProgress.coerceAtLeast(1),
                processedBytes = processedBytes.coerceAtLeast(0L),
                totalBytes = max(
                    expectedPlaintextBytes,
                    max(expectedEncryptedBytes, processedBytes)
                ).coerceAtLeast(0L),
                overallFraction = overallFraction
            )
        )
    }

    /**
     * This sums the latest value per chunk index, so a chunk that reports twice is not counted
     * twice.
     */
    private fun uploadedBytesSoFar(chunkEncryptedBytesByIndex: ConcurrentHashMap<Int, Long>): Long =
        chunkEncryptedBytesByIndex.values.sum()

    // Chunk workers report progress concurrently, so publishing is serialized on the shared lock.
    private fun publishPipelineProgress(
        completedPlaintextBytes: AtomicLong,
        progressLock: Any,
        chunkEncryptedBytesByIndex: ConcurrentHashMap<Int, Long>,
        expectedPlaintextBytes: Long,
        expectedEncryptedBytes: Long,
        onProgress: (TransferProgress) -> Unit,
        pickedDocument: PickedDocumentMetadata,
        totalChunksForProgress: Int,
        stage: TransferStage,
        completedChunks: Int,
        processedBytes: Long,
        encryptedPlaintextBytes: Long = completedPlaintextBytes.get(),
        uploadedEncryptedBytes: Long = uploadedBytesSoFar(chunkEncryptedBytesByIndex)
    ) {
        // The default arguments are read before the lock is taken, so two workers may publish in
        // an order that differs from their snapshots.
        synchronized(progressLock) {
            publishProgress(
                onProgress = onProgress,
                pickedDocument = pickedDocument,
                totalChunksForProgress = totalChunksForProgress,
                expectedPlaintextBytes = expectedPlaintextBytes,
                expectedEncryptedBytes = expectedEncryptedBytes,
                stage = stage,
                completedChunks = completedChunks,
                processedBytes = processedBytes,
                overallFraction = transferOverallFraction(
                    expectedPlaintextBytes = expectedPlaintextBytes,
                    expectedEncryptedBytes = expectedEncryptedBytes,
                    processedPlaintextBytes = encryptedPlaintextBytes,
                    finalizedEncryptedBytes = uploadedEncryptedBytes,
                    finalizingProcessedBytes = 0L
                )
            )
        }
    }

}
