/*
 * Reads a plaintext stream chunk by chunk, encrypts each chunk to a file in uploadDir, and then
 * either reuses a matching record from an earlier attempt or starts a background upload for it. It
 * returns every uploaded part in part order. Encryption runs one chunk at a time on the calling
 * coroutine, while uploads run concurrently on Dispatchers.IO. A Semaphore sized from the device
 * profile limits how many chunks are in flight, and one permit is taken before each chunk is
 * encrypted. Progress holders, the per-chunk byte map, progressLock and pipelineFailure are shared
 * with every UploadChunkJob. A non-null pipelineFailure stops the loop at the next permit or at
 * end of input and cancels the pending uploads.
 */
package com.zallaro.data.transfer

import com.zallaro.data.crypto.FileEncryptor
import com.zallaro.data.telegram.TelegramUploadedChunk
import com.zallaro.data.transfer.upload.UploadChunkRecord
import java.io.BufferedInputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.SecretKey
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * The input stream is closed by use when the block exits, whether by return or by exception.
 * plaintextSize and the progress refs are mutable holders that the caller keeps. plaintextSize
 * grows with each non-empty chunk, so it holds the total plaintext read when this returns.
 */
internal suspend fun CoroutineScope.uploadedChunks(uploadInput: BufferedInputStream,repository: TransferRepository,metadata: PickedDocumentMetadata,resumableChunksByIndex: Map<Int, UploadChunkRecord>,lastResumableChunkIndex: Int,uploadDir: File,plaintextSize: Ref.LongRef,encryptedPlaintextBytes: AtomicLong,progressLock: Any,completedChunkCount: AtomicInteger,uploadedBytesByChunk: ConcurrentHashMap<Int, Long>,maxParallelChunks: Int?,secretKey: SecretKey,plaintextDigest: MessageDigest,plaintextBytesForProgress: Long,encryptedBytesForProgress: Ref.LongRef,onProgress: (TransferProgress) -> Unit,totalChunksForProgress: Ref.IntRef,itemId: String,onChunkUploaded: suspend (UploadChunkRecord) -> Unit): List<TelegramUploadedChunk> {return uploadInput.use { input -> val deviceProfile = TransferDeviceProfile.from(repository.context)
                                // The worker count is derived from file size, MIME type and device
                                // limits, and it becomes the permit count of uploadSemaphore.
                                var parallelUploads = ChunkedUploadPlanner.parallelUploadCountFor(
                                    plaintextSize = metadata.size,
                                    mimeType = metadata.mimeType,
                                    maxWorkers = deviceProfile.maxUploadWorkers,
                                    stableNetwork = deviceProfile.stableNetwork,
                                )
                                if (maxParallelChunks != null) {
                                    // maxParallelChunks can only lower the count, never raise it,
                                    // and a value under 1 counts as 1. Example: a planner value of
                                    // 4 with a cap of 2 gives 2, a cap of 0 gives 1, and a null
                                    // cap keeps 4.
                                    parallelUploads = min(parallelUploads, maxParallelChunks.coerceAtLeast(1))
                                }
                                val uploadSemaphore = Semaphore(parallelUploads)
                                // The sizer proposes the size of each new chunk; a resumed chunk
                                // overrides it with its recorded size.
                                val chunkSizer = ChunkedUploadPlanner.adaptiveChunkSizer(
                                    plaintextSize = metadata.size,
                                    mimeType = metadata.mimeType,
                                )
                                val uploadedTelegramChunks = mutableListOf<TelegramUploadedChunk>()
                                val activeUploads = mutableListOf<Deferred<TelegramUploadedChunk>>()
                                // Shared with each UploadChunkJob; once this holds a throwable,
                                // the loop rethrows it after its next acquire or at end of input.
                                val pipelineFailure = AtomicReference<Throwable?>(null)
                                var chunkIndex = 0
                                var encryptedInputBytes = 0L
                                // Stays true only while the chunks seen so far line up with the
                                // saved records. Once cleared it is never set again, so every
                                // later chunk is uploaded anew.
                                var allowResumableRestore = true
                                while (true) {
                                    // Acquiring before encryption limits how far reading runs
                                    // ahead of uploads: with 3 permits all held by chunks that
                                    // have not released them, the loop waits here before reading
                                    // more input.
                                    uploadSemaphore.acquire()
                                    // The permit just taken is returned before throwing, and every
                                    // pending upload is cancelled.
                                    pipelineFailure.get()?.let { failure ->
                                        uploadSemaphore.release()
                                        activeUploads.forEach { it.cancel() }
                                        throw failure
                                    }
                                    val currentChunkIndex = chunkIndex
                                    val encryptedChunkFile = File(uploadDir, "chunk-$chunkIndex.stdbin")
                                    val persistedChunk = if (allowResumableRestore) resumableChunksByIndex[currentChunkIndex] else null
                                    // A gap before the last persisted chunk means the saved chunks can no longer be reused.
                                    if (allowResumableRestore && persistedChunk == null && currentChunkIndex < lastResumableChunkIndex) {
                                        // Example: records exist for 0, 1 and 3, and
                                        // lastResumableChunkIndex is 3. At index 2 no record is
                                        // found and 2 < 3, so restore is switched off and chunk 3
                                        // is uploaded again too.
                                        allowResumableRestore = false
                                    }
                                    // This is the chunk's offset in the plaintext, read before the
                                    // chunk is added. The progress callback adds the bytes copied
                                    // so far, so an offset of 8 MiB with 1 MiB copied reports 9
                                    // MiB.
                                    val plaintextOffset = plaintextSize.element
                                    // A resumed chunk reuses its recorded plaintext size so that
                                    // the chunk boundaries match the earlier run; otherwise its
                                    // checksum could not match. A recorded size of zero or less
                                    // falls back to the sizer.
                                    val chunkPlaintextSize = persistedChunk?.plaintextSize?.takeIf { it > 0L } ?: chunkSizer.chunkSizeBytes()
                                    // A fresh nonce is drawn for every chunk, including chunks
                                    // that a saved record later replaces.
                                    val nonce = repository.randomUploadChunkNonce()
                                    val encryptSpan = TransferBenchmarkTelemetry.start(
                                        repository.context,
                                        TransferBenchmarkStage.Encrypt,
                                        chunkPlaintextSize,
                                        1,
                                        "chunk=$currentChunkIndex",
                                    )
                                    val chunkSummary = try {
                                        // The same input stream and plaintextDigest are handed to
                                        // encryptChunk for every chunk, so chunks are encrypted
                                        // one after another in index order on this coroutine,
                                        // whether or not they are later reused.
                                        encryptedChunkFile.outputStream().buffered().use { output ->
                                            FileEncryptor(secretKey).encryptChunk(
                                                input,
                                                output,
                                                chunkPlaintextSize,
                                                plaintextDigest,
                                                nonce,
                                            ) { copied ->
                                                val plaintextSoFar = plaintextOffset + copied
                                                encryptedPlaintextBytes.set(plaintextSoFar)
                                                publishPipelineProgress(
                                                    encryptedPlaintextBytes,
                                                    progressLock,
                                                    uploadedBytesByChunk,
                                                    plaintextBytesForProgress,
                                                    encryptedBytesForProgress,
                                                    onProgress,
                                                    metadata,
                                                    totalChunksForProgress,
                                                    TransferStage.Encrypting,
                                                    chunkIndex,
                                                    plaintextSoFar,
                                                    plaintextSoFar,
                                                )
                                            }
                                        }
                                    } catch (failure: Throwable) {
                                        // A partly written chunk file is removed and this chunk's
                                        // permit is returned before the error propagates. This
                                        // handler does not cancel uploads that have already
                                        // started.
                                        encryptedChunkFile.delete()
                                        uploadSemaphore.release()
                                        throw failure
                                    }
                                    encryptSpan?.end(
                                        chunkSummary.plaintextSize,
                                        1,
                                        "chunk=$currentChunkIndex encrypted=${chunkSummary.encryptedSize}",
                                    )
                                    // An empty chunk means the input is exhausted.
                                    if (chunkSummary.plaintextSize == 0L) {
                                        // No upload starts for the empty chunk, so its file and
                                        // permit are released. A failure already recorded is still
                                        // raised here before the loop ends and waits for pending
                                        // uploads.
                                        encryptedChunkFile.delete()
                                        uploadSemaphore.release()
                                        pipelineFailure.get()?.let { failure ->
                                            activeUploads.forEach { it.cancel() }
                                            throw failure
                                        }
                                        break
                                    }
                                    // plaintextSize now covers every chunk read so far, whether it
                                    // is reused or uploaded.
                                    plaintextSize.element += chunkSummary.plaintextSize
                                    encryptedPlaintextBytes.set(plaintextSize.element)
                                    // These totals are shared with the upload jobs, which receive
                                    // progressLock. max keeps the reported totals from shrinking
                                    // when the caller preset larger values: a preset of 10 MB
                                    // stays 10 MB after a first 4 MB chunk, and after index 2 the
                                    // chunk total is at least 3.
                                    synchronized(progressLock) {
                                        encryptedInputBytes += chunkSummary.encryptedSize
                                        totalChunksForProgress.element = max(totalChunksForProgress.element, chunkIndex + 1)
                                        encryptedBytesForProgress.element = max(encryptedBytesForProgress.element, encryptedInputBytes)
                                    }
                                    publishPipelineProgress(
                                        encryptedPlaintextBytes,
                                        progressLock,
                                        uploadedBytesByChunk,
                                        plaintextBytesForProgress,
                                        encryptedBytesForProgress,
                                        onProgress,
                                        metadata,
                                        totalChunksForProgress,
                                        TransferStage.Encrypting,
                                        chunkIndex + 1,
                                        plaintextSize.element,
                                        plaintextSize.element,
                                    )
                                    // Reported after encryption so that the uploading view shows
                                    // the new plaintext total next to the bytes uploaded so far.
                                    publishPipelineProgress(
                                        encryptedPlaintextBytes,
                                        progressLock,
                                        uploadedBytesByChunk,
                                        plaintextBytesForProgress,
                                        encryptedBytesForProgress,
                                        onProgress,
                                        metadata,
                                        totalChunksForProgress,
                                        TransferStage.Uploading,
                                        completedChunkCount.get(),
                                        uploadedBytesSoFar(uploadedBytesByChunk),
                                        plaintextSize.element,
                                    )
                                    val encryptedSize = chunkSummary.encryptedSize
                                    val encryptedSha256Hex = chunkSummary.encryptedSha256Hex
                                    // A saved record is reused only when its plaintext checksum
                                    // and size match the chunk just read, its encrypted size is
                                    // positive and its checksum is not blank. A record that fails
                                    // any of these tests switches restore off for all later
                                    // chunks.
                                    val persistedUploadReady = persistedChunk?.takeUnless {
                                        it.plaintextChecksum != chunkSummary.plaintextSha256Hex ||
                                            it.plaintextSize != chunkSummary.plaintextSize ||
                                            it.encryptedSize <= 0L ||
                                            it.checksum.isBlank()
                                    }.also { reusable ->
                                        if (persistedChunk != null && reusable == null) {
                                            allowResumableRestore = false
                                        }
                                    }
                                    if (persistedUploadReady != null) {
                                        // The map is keyed by chunk index, so a later write for
                                        // the same index replaces the earlier value rather than
                                        // adding to it. The size stored is the size of the fresh
                                        // encryption, while the returned part carries the saved
                                        // record's size and checksum.
                                        uploadedBytesByChunk[currentChunkIndex] = encryptedSize
                                        uploadedTelegramChunks += TelegramUploadedChunk(
                                            partIndex = currentChunkIndex,
                                            blobRemoteId = persistedUploadReady.telegramPartId,
                                            encryptedSize = persistedUploadReady.encryptedSize,
                                            encryptedSha256Hex = persistedUploadReady.checksum,
                                        )
                                        val completed = completedChunkCount.incrementAndGet()
                                        publishPipelineProgress(
                                            encryptedPlaintextBytes,
                                            progressLock,
                                            uploadedBytesByChunk,
                                            plaintextBytesForProgress,
                                            encryptedBytesForProgress,
                                            onProgress,
                                            metadata,
                                            totalChunksForProgress,
                                            TransferStage.Uploading,
                                            completed,
                                            uploadedBytesSoFar(uploadedBytesByChunk),
                                        )
                                        // The remote part from the earlier attempt stands in for
                                        // this chunk, so the fresh encrypted file is never
                                        // uploaded and is removed, and this chunk's permit is
                                        // returned at once.
                                        encryptedChunkFile.delete()
                                        uploadSemaphore.release()
                                        chunkIndex++
                                        continue
                                    }
                                    // currentChunkIndex, encryptedChunkFile and nonce are captured
                                    // per iteration. chunkIndex keeps changing while the job runs.
                                    val uploadJob = async(Dispatchers.IO) {
                                        // On this path the loop does not release the permit.
                                        // uploadSemaphore and pipelineFailure go into
                                        // UploadChunkJob together with the chunk's file, size,
                                        // nonce and encrypted checksum.
                                        UploadChunkJob(
                                            repository,
                                            encryptedChunkFile,
                                            currentChunkIndex,
                                            encryptedSize,
                                            nonce,
                                            encryptedSha256Hex,
                                            itemId,
                                            uploadedBytesByChunk,
                                            totalChunksForProgress,
                                            completedChunkCount,
                                            encryptedPlaintextBytes,
                                            metadata,
                                            chunkSummary,
                                            chunkSizer,
                                            progressLock,
                                            encryptedBytesForProgress,
                                            encryptedBytesForProgress,
                                            plaintextBytesForProgress,
                                            onProgress,
                                            uploadSemaphore,
                                            pipelineFailure,
                                            onChunkUploaded,
                                        )()
                                    }
                                    // The job is kept so that a later failure can cancel it and
                                    // the code after the loop can await it.
                                    activeUploads += uploadJob
                                    chunkIndex++
                                }
                                try {
                                    // awaitAll throws when any upload fails. Jobs can finish in
                                    // any order, so reused and new parts are merged and sorted by
                                    // partIndex. Example: reused parts 0 and 1 plus new parts 3
                                    // and 2 give 0, 1, 2, 3.
                                    val newlyUploaded = activeUploads.awaitAll()
                                    (uploadedTelegramChunks + newlyUploaded)
                                        .sortedBy { it.partIndex }
                                } catch (failure: Throwable) {
                                    // Any uploads still running are cancelled when the wait fails,
                                    // and the error is then rethrown.
                                    activeUploads.forEach { it.cancel() }
                                    throw failure
                                }
                            }}
