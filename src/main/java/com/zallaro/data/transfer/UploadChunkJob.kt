/*
 * Uploads one encrypted chunk file as a single part and feeds progress that is shared by the whole
 * transfer. The job takes a permit from the repository-wide semaphore, sends the file through
 * uploadChunkWithRetry, then marks its chunk as fully sent, bumps the completed count, reports
 * throughput to the adaptive chunk sizer and publishes progress. The map, atomics and Ref holders
 * passed in are shared with sibling jobs, and progressLock guards the encrypted-byte total. The
 * job releases an uploadPermits permit it never acquires, so the caller is expected to hold one
 * before invoking it.
 */
package com.zallaro.data.transfer

import com.zallaro.data.crypto.models.FileEncryptionSummary
import com.zallaro.data.telegram.TelegramUploadedChunk
import com.zallaro.data.transfer.upload.UploadChunkRecord
import com.zallaro.util.Base64Codec
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * chunkPartIndex is both the key into uploadedBytesByChunk and the partIndex of the returned chunk
 * and stored record.
 */
internal class UploadChunkJob(
    private val repository: TransferRepository,
    private val chunkFile: File,
    private val chunkPartIndex: Int,
    private val chunkEncryptedSize: Long,
    private val chunkNonce: ByteArray,
    private val chunkEncryptedSha256Hex: String,
    private val itemId: String,
    private val uploadedBytesByChunk: ConcurrentHashMap<Int, Long>,
    private val totalChunksForProgress: Ref.IntRef,
    private val completedChunkCount: AtomicInteger,
    private val encryptedPlaintextBytes: AtomicLong,
    private val pickedMetadata: PickedDocumentMetadata,
    private val encryptedSummary: FileEncryptionSummary,
    private val chunkSizer: ChunkedUploadPlanner.AdaptiveChunkSizer,
    private val progressLock: Any,
    private val encryptedBytesPlanned: Ref.LongRef,
    private val encryptedBytesForProgress: Ref.LongRef,
    private val plaintextBytesForProgress: Long,
    private val onProgress: (TransferProgress) -> Unit,
    private val uploadPermits: Semaphore,
    private val uploadFailure: AtomicReference<Throwable?>,
    private val onChunkUploaded: suspend (UploadChunkRecord) -> Unit
) {
    suspend operator fun invoke(): TelegramUploadedChunk {
        var uploadedChunk: TelegramUploadedChunk? = null

        // The flag lets finally release the global permit only if acquire succeeded; a cancelled
        // acquire holds no permit, and releasing anyway would add one.
        var globalPermitAcquired = false
        try {
            repository.globalUploadPermits.acquire()
            globalPermitAcquired = true
            val uploadStartMs = System.currentTimeMillis()
            val uploadSpan = TransferBenchmarkTelemetry.start(
                context = repository.context,
                stage = TransferBenchmarkStage.Upload,
                bytes = chunkEncryptedSize,
                chunks = 1,
                detail = "chunk=$chunkPartIndex"
            )
            // totalParts is passed only when the picked size is positive. Each callback clamps the
            // reported bytes to 0..chunkEncryptedSize and keeps the per-chunk maximum, so a retry
            // never lowers this chunk's count; for a 4096-byte chunk, a report of 5000 is stored
            // as 4096.
            val chunkUpload = repository.uploadChunkWithRetry(
                itemId = itemId,
                chunkFile = chunkFile,
                partIndex = chunkPartIndex,
                  totalParts = totalChunksForProgress.element.takeIf { pickedMetadata.size > 0L },
                  onProgress = { uploaded, total ->
                      val upperBounded = uploaded.coerceIn(0L, chunkEncryptedSize)
                      uploadedBytesByChunk.compute(chunkPartIndex) { _, previous ->
                          maxOf(previous ?: 0L, upperBounded)
                      }
                      if (total > 0L) {
                          // Under the lock the encrypted total only grows, becoming the largest of
                          // itself, the planned bytes and uploadedBytesSoFar; with current 900,
                          // planned 800 and uploadedBytesSoFar 950, it becomes 950.
                          synchronized(progressLock) {
                              encryptedBytesForProgress.element = maxOf(
                                    encryptedBytesForProgress.element,
                                maxOf(encryptedBytesPlanned.element, uploadedBytesSoFar(uploadedBytesByChunk))
                              )
                          }
                      }
                      publishPipelineProgress(
                          encryptedPlaintextBytes = encryptedPlaintextBytes,
                          progressLock = progressLock,
                          uploadedBytesByChunk = uploadedBytesByChunk,
                          plaintextTotalBytes = plaintextBytesForProgress,
                          encryptedBytesPlanned = encryptedBytesForProgress,
                          onProgress = onProgress,
                          pickedMetadata = pickedMetadata,
                          totalChunks = totalChunksForProgress,
                          stage = TransferStage.Uploading,
                          completedChunks = completedChunkCount.get(),
                          encryptedBytesUploaded = uploadedBytesSoFar(uploadedBytesByChunk)
                      )
                  }
            )
              // Once the upload returns, the chunk counts as fully sent even if the last callback
              // reported fewer bytes.
              uploadedBytesByChunk[chunkPartIndex] = chunkEncryptedSize
              // The incremented value is kept so that the progress published below uses this job's
              // count and not a later read.
              val uploadedCount = completedChunkCount.incrementAndGet()
              val uploadElapsedMs = System.currentTimeMillis() - uploadStartMs
              // The elapsed time includes any retries inside uploadChunkWithRetry, not just the
              // final attempt.
              chunkSizer.recordUpload(chunkEncryptedSize, uploadElapsedMs)
              uploadSpan?.end(
                  bytes = chunkEncryptedSize,
                  chunks = 1,
                  detail = "chunk=$chunkPartIndex"
              )
              publishPipelineProgress(
                encryptedPlaintextBytes = encryptedPlaintextBytes,
                progressLock = progressLock,
                uploadedBytesByChunk = uploadedBytesByChunk,
                plaintextTotalBytes = plaintextBytesForProgress,
                encryptedBytesPlanned = encryptedBytesForProgress,
                onProgress = onProgress,
                pickedMetadata = pickedMetadata,
                totalChunks = totalChunksForProgress,
                stage = TransferStage.Uploading,
                completedChunks = uploadedCount,
                encryptedBytesUploaded = uploadedBytesSoFar(uploadedBytesByChunk)
            )

              val uploadedEntry = TelegramUploadedChunk(
                partIndex = chunkPartIndex,
                blobRemoteId = chunkUpload.blobRemoteId,
                encryptedSize = chunkEncryptedSize,
                encryptedSha256Hex = chunkEncryptedSha256Hex
            )
            // This is set before the record is stored, so the checkNotNull at the end holds
            // whenever the try completes.
            uploadedChunk = uploadedEntry
            // Not cancellable, so that a part that reached Telegram is always recorded for a
            // cancel to delete.
            withContext(NonCancellable) { onChunkUploaded(
                UploadChunkRecord(
                    uploadId = itemId,
                    chunkIndex = chunkPartIndex,
                    uploaded = true,
                    retryCount = 0,
                    telegramPartId = uploadedEntry.blobRemoteId,
                    checksum = uploadedEntry.encryptedSha256Hex,
                    plaintextChecksum = encryptedSummary.plaintextSha256Hex,
                    nonceBase64 = Base64Codec.encode(chunkNonce),
                    encryptedSize = uploadedEntry.encryptedSize,
                    plaintextSize = encryptedSummary.plaintextSize
                )
            ) }
        } catch (t: Throwable) {
            // Only the first failure that is not a cancellation is kept across sibling jobs; every
            // throwable is rethrown.
            if (t !is CancellationException) {
                uploadFailure.compareAndSet(null, t)
            }
            throw t
        } finally {
            if (globalPermitAcquired) {
                repository.globalUploadPermits.release()
            }
            // The chunk file is deleted whether the upload succeeded, failed or was cancelled.
            chunkFile.delete()
            uploadPermits.release()
        }

          return checkNotNull(uploadedChunk)
    }
}
