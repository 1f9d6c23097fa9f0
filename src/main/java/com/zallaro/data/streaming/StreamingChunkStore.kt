/*
 * Serves random-access reads of encrypted, chunked streams. Each chunk is downloaded through the
 * repository, decrypted into a per-stream disk cache, and kept in an in-memory LRU when small.
 * Sessions must be registered first; URIs then resolve to them. Reads and every prefetch path
 * funnel into ensureDecryptedChunk, which serializes work per chunk with a mutex and bounds
 * download and decrypt concurrency with semaphores. Prefetch jobs are tracked by stream key plus
 * reason, so a newer window can cancel an older one. Disk use is bounded by last-modified
 * trimming, and memory callbacks cancel prefetching and shrink the caches.
 */
package com.zallaro.data.streaming

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.zallaro.data.crypto.FileEncryptor
import com.zallaro.data.telegram.TelegramDownloadRequest
import com.zallaro.data.telegram.TelegramRepository
import com.zallaro.data.transfer.TransferBenchmarkStage
import com.zallaro.data.transfer.TransferBenchmarkTelemetry
import com.zallaro.data.transfer.TransferDeviceProfile
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class StreamingChunkStore(
    context: Context,
    private val telegramRepository: TelegramRepository
) {
    private val appContext = context.applicationContext
    /**
     * The cache lives under the app cache directory; both subdirectories are created eagerly here
     * and recreated by wipe after it deletes the tree.
     */
    internal val cacheRoot = File(appContext.cacheDir, CACHE_DIR).apply { mkdirs() }
    private val encryptedRoot = File(cacheRoot, "encrypted").apply { mkdirs() }
    private val decryptedRoot = File(cacheRoot, "decrypted").apply { mkdirs() }
    /**
     * SupervisorJob keeps one failed or cancelled prefetch job from cancelling the scope or its
     * sibling jobs; all work runs on the IO dispatcher.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Registered sessions keyed by streamKey; a later register with the same key replaces the
     * earlier session.
     */
    private val sessions = ConcurrentHashMap<String, StreamingMediaSession>()
    /**
     * One mutex per chunkCacheKey, so concurrent reads and prefetches of the same chunk download
     * and decrypt it once; entries are only dropped by wipe.
     */
    private val chunkLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * A getter, so every access builds a fresh profile, while the two semaphores below capture its
     * worker count once at construction.
     */
    private val deviceProfile: TransferDeviceProfile
        get() = TransferDeviceProfile.from(appContext)
    private val downloadSemaphore = Semaphore(deviceProfile.maxDownloadWorkers)
    /**
     * Decrypt concurrency is the download worker count capped at 3, e.g. 6 workers give 3 permits
     * and 2 workers give 2.
     */
    private val decryptSemaphore = Semaphore(deviceProfile.maxDownloadWorkers.coerceAtMost(MAX_PARALLEL_DECRYPTS))
    /**
     * Running prefetch jobs keyed as streamKey:reason, e.g. abc:proxy:seek.
     */
    internal val prefetchJobs = ConcurrentHashMap<String, Job>()
    /**
     * Cache keys of chunks currently being warmed, so a second warmChunk for the same chunk
     * returns null at once instead of queueing on the chunk lock.
     */
    private val activeChunkPrefetches = ConcurrentHashMap.newKeySet<String>()
    private val directBufferPool = DirectBufferPool(
        bufferBytes = DIRECT_BUFFER_BYTES,
        maxBuffers = DIRECT_BUFFER_POOL_SIZE
    )
    /**
     * Sized once from the heap at construction; later trims shrink its contents but never this
     * limit.
     */
    private val memoryCache = DecryptedMemoryCache(maxBytes = dynamicMemoryCacheBytes())
    private val componentCallbacks = object : ComponentCallbacks2 {
        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        // Drops everything reclaimable; trimDiskCache(0L) deletes every decrypted chunk file and
        // runs on the IO scope rather than the calling thread.
        override fun onLowMemory() {
            cancelPrefetches()
            memoryCache.clear()
            directBufferPool.clear()
            scope.launch { trimDiskCache(0L) }
        }

        // Branches are checked from the highest level down, so COMPLETE also takes the first
        // branch, levels such as UI_HIDDEN fall to the RUNNING_LOW branch, and lower levels do
        // nothing.
        override fun onTrimMemory(level: Int) {
            when {
                // Moderate pressure or worse: stop prefetching, keep a quarter of the memory
                // budget, drop pooled buffers and empty the decrypted disk cache in the
                // background.
                level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE -> {
                    cancelPrefetches()
                    memoryCache.trimTo(dynamicMemoryCacheBytes() / 4L)
                    directBufferPool.clear()
                    scope.launch { trimDiskCache(0L) }
                }
                level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> {
                    cancelPrefetches()
                    memoryCache.trimTo(dynamicMemoryCacheBytes() / 3L)
                }
                level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> {
                    memoryCache.trimTo(dynamicMemoryCacheBytes() / 2L)
                }
            }
        }
    }

    /**
     * Leftover .tmp files and stale encrypted files are removed before the disk trim, so partial
     * files in the decrypted tree are not counted; memory callbacks are registered last.
     */
    init {
        cleanupInterruptedWork()
        trimDiskCache()
        appContext.registerComponentCallbacks(componentCallbacks)
    }

    internal fun register(session: StreamingMediaSession): StreamingMediaSession {
        sessions[session.streamKey] = session
        return session
    }

    internal fun sessionFor(uri: Uri): StreamingMediaSession? =
        streamingSessionKey(uri)?.let(sessions::get)

    /**
     * Each call cancels this stream's previous rolling job and queues a window 8 MiB behind and 30
     * MiB ahead of position; if no chunk falls in that byte range it uses 2 chunks before and 4
     * after.
     */
    fun prefetchAround(uri: Uri, position: Long) {
        val session = sessionFor(uri) ?: return
        val rollingChunks = session.rollingWindow(
            position = position,
            beforeBytes = ROLLING_WINDOW_BEFORE_BYTES,
            afterBytes = ROLLING_WINDOW_AFTER_BYTES
        ).ifEmpty {
            session.prefetchWindow(
                position = position,
                beforeChunks = 2,
                afterChunks = 4
            )
        }
        schedulePrefetch(
            session = session,
            reason = "rolling",
            chunks = rollingChunks,
            cancelPreviousForReason = true
        )
    }

    /**
     * Like prefetchAround but with a wider 12 MiB/40 MiB window and no pause between chunks; the
     * seek job has its own key, so a seek does not cancel the rolling job.
     */
    fun prefetchSeek(uri: Uri, position: Long) {
        val session = sessionFor(uri) ?: return
        val seekChunks = session.rollingWindow(
            position = position,
            beforeBytes = SEEK_WINDOW_BEFORE_BYTES,
            afterBytes = SEEK_WINDOW_AFTER_BYTES
        ).ifEmpty {
            session.prefetchWindow(
                position = position,
                beforeChunks = SEEK_WINDOW_BEFORE_CHUNKS,
                afterChunks = SEEK_WINDOW_AFTER_CHUNKS
            )
        }
        schedulePrefetch(
            session = session,
            reason = "seek",
            chunks = seekChunks,
            cancelPreviousForReason = true,
            prioritize = true
        )
    }

    /**
     * Cancels every prefetch job of this stream, whatever its reason, including startup and manual
     * jobs.
     */
    fun cancelPrefetch(uri: Uri) {
        val session = sessionFor(uri) ?: return
        cancelPrefetches(session.streamKey)
    }

    /**
     * The reason embeds the chunk range key, so different ranges run as separate jobs, while a
     * repeat of an identical range is ignored as long as its job is active.
     */
    internal fun prefetch(session: StreamingMediaSession, chunks: List<StreamingChunk>) {
        schedulePrefetch(
            session = session,
            reason = "manual:${chunks.chunkKey()}",
            chunks = chunks,
            cancelPreviousForReason = false
        )
    }

    internal fun prefetchStartup(session: StreamingMediaSession, count: Int) {
        // The requested count is only a floor: count 2 with an adaptive count of 6 warms the first
        // 6 chunks.
        val startupCount = maxOf(count, adaptiveStartupChunkCount(session))
        scheduleStartupPrefetch(session, session.chunks.take(startupCount.coerceAtLeast(0)))
    }

    /**
     * Warms the first chunks and the tail of the stream ahead of playback start.
     */
    internal fun prefetchPlaybackStart(session: StreamingMediaSession, headCount: Int, tailCount: Int) {
        // Only the head count is raised to the adaptive count; the tail count is used as given.
        val startupCount = maxOf(headCount, adaptiveStartupChunkCount(session))
        scheduleStartupPrefetch(session, playbackStartChunks(session, startupCount, tailCount))
    }

    /**
     * Unlike the scheduled prefetches, this suspends until the first chunks are decrypted on disk
     * and bypasses the warming set; inside coroutineScope a failing chunk cancels the others and
     * the exception reaches the caller.
     */
    internal suspend fun prefetchFirstChunks(session: StreamingMediaSession, count: Int) {
        withContext(Dispatchers.IO) {
            val startupCount = maxOf(count, adaptiveStartupChunkCount(session))
                .coerceAtLeast(0)
                .coerceAtMost(session.chunks.size)
            coroutineScope {
                session.chunks.take(startupCount).map { chunk ->
                    async { ensureDecryptedChunk(session, chunk) }
                }.awaitAll()
            }
        }
    }

    /**
     * Returns the number of bytes copied, which never crosses the containing chunk's end, so
     * callers must loop; -1 means end of stream or no chunk, 0 only a non-positive maxLength.
     * Example: a chunk at offset 4,194,304 of 4,194,304 bytes and position 5,000,000 give
     * chunkOffset 805,696 and 3,388,608 bytes available, so maxLength 65,536 copies 65,536.
     */
    internal suspend fun read(
        session: StreamingMediaSession,
        position: Long,
        target: ByteArray,
        targetOffset: Int,
        maxLength: Int
    ): Int {
        if (maxLength <= 0) return 0
        if (position >= session.totalBytes) return -1
        val chunk = session.chunkForPosition(position) ?: return -1
        val chunkOffset = (position - chunk.plaintextOffset).coerceAtLeast(0L)
        val availableInChunk = (chunk.plaintextSize - chunkOffset).coerceAtLeast(0L)
        if (availableInChunk <= 0L) return -1
        val requested = minOf(maxLength.toLong(), availableInChunk).toInt()
        val key = chunkCacheKey(session, chunk)
        // Memory hits skip the chunk lock and the disk entirely; get also marks the entry as most
        // recently used.
        val cached = memoryCache.get(key)
        if (cached != null) {
            TransferBenchmarkTelemetry.mark(
                context = appContext,
                stage = TransferBenchmarkStage.CacheHit,
                bytes = requested.toLong(),
                chunks = 1,
                detail = "tier=memory kind=${session.kind.wireName} chunk=${chunk.index}"
            )
            val copied = minOf(requested, cached.size - chunkOffset.toInt())
            if (copied <= 0) return -1
            cached.copyInto(
                destination = target,
                destinationOffset = targetOffset,
                startIndex = chunkOffset.toInt(),
                endIndex = chunkOffset.toInt() + copied
            )
            return copied
        }

        val decrypted = ensureDecryptedChunk(session, chunk)
        // Chunks up to 8 MiB are read whole into memory and cached; larger ones are read from disk
        // on every call.
        if (chunk.plaintextSize <= MAX_MEMORY_CHUNK_BYTES) {
            val bytes = decrypted.readBytes()
            memoryCache.put(key, bytes)
            val copied = minOf(requested, bytes.size - chunkOffset.toInt())
            if (copied <= 0) return -1
            bytes.copyInto(
                destination = target,
                destinationOffset = targetOffset,
                startIndex = chunkOffset.toInt(),
                endIndex = chunkOffset.toInt() + copied
            )
            return copied
        }

        return readFromDisk(
            decrypted = decrypted,
            chunkOffset = chunkOffset,
            target = target,
            targetOffset = targetOffset,
            requested = requested
        )
    }

    /**
     * Cancels prefetch jobs and forgets all sessions and locks, then deletes the whole cache tree
     * and recreates the directory layout the other methods write into.
     */
    fun wipe() {
        cancelPrefetches()
        memoryCache.clear()
        directBufferPool.clear()
        sessions.clear()
        chunkLocks.clear()
        cacheRoot.deleteRecursively()
        cacheRoot.mkdirs()
        encryptedRoot.mkdirs()
        decryptedRoot.mkdirs()
    }

    private fun schedulePrefetch(
        session: StreamingMediaSession,
        reason: String,
        chunks: List<StreamingChunk>,
        cancelPreviousForReason: Boolean,
        prioritize: Boolean = false,
    ) {
        // Deduplicates by chunk index and drops chunks already in memory or valid on disk; an
        // empty remainder leaves any existing job untouched.
        val incoming = chunks.distinctBy(StreamingChunk::index)
            .filterNot { chunk -> isChunkWarm(session, chunk) }
        if (incoming.isEmpty()) return
        val key = "${session.streamKey}:$reason"
        // With cancellation, the new window replaces the old job; without it, an active job for
        // the same key wins and the new request is dropped.
        if (cancelPreviousForReason) {
            prefetchJobs.remove(key)?.cancel()
        } else if (prefetchJobs[key]?.isActive == true) {
            return
        }
        prefetchJobs[key] = scope.launch {
            try {
                // Chunks are warmed one at a time in list order; non-prioritized jobs pause 35 ms
                // after each chunk.
                incoming.forEach { chunk ->
                    warmChunk(session, chunk)
                    if (!prioritize) {
                        delay(PREFETCH_SETTLE_DELAY_MS)
                    }
                }
            } finally {
                // Two-argument remove deletes the entry only if it still maps to this job, so a
                // replacement job started by a later call keeps its entry.
                prefetchJobs.remove(key, coroutineContext.job)
            }
        }
    }

    private fun scheduleStartupPrefetch(
        session: StreamingMediaSession,
        chunks: List<StreamingChunk>
    ) {
        val incoming = chunks.distinctBy(StreamingChunk::index)
            .filterNot { chunk -> isChunkWarm(session, chunk) }
        if (incoming.isEmpty()) return
        val key = "${session.streamKey}:startup"
        // Only one startup job per stream runs at a time; calls made while it is active are
        // ignored, even if they ask for different chunks.
        if (prefetchJobs[key]?.isActive == true) return
        prefetchJobs[key] = scope.launch {
            try {
                // Warm the first chunk right away, then the rest after a short delay.
                warmChunk(session, incoming.first())
                // Re-checked after the first chunk, since reads or other jobs may have warmed some
                // of the rest meanwhile.
                val background = incoming.drop(1).filterNot { chunk -> isChunkWarm(session, chunk) }
                if (background.isEmpty()) return@launch
                delay(STARTUP_REST_PREFETCH_DELAY_MS)
                // The remaining chunks warm concurrently, with the semaphores in
                // ensureDecryptedChunk bounding how many download and decrypt at once;
                // supervisorScope keeps one failure from cancelling the rest.
                supervisorScope {
                    background.forEach { chunk ->
                        launch { warmChunk(session, chunk) }
                    }
                }
            } finally {
                prefetchJobs.remove(key)
            }
        }
    }

    /**
     * Returns the decrypted file, or null when a warm of the same chunk is already running or the
     * work failed; cancellation is rethrown so job cancellation still propagates, and the warming
     * mark is always cleared.
     */
    internal suspend fun warmChunk(session: StreamingMediaSession, chunk: StreamingChunk): File? {
        val warmKey = chunkCacheKey(session, chunk)
        if (!activeChunkPrefetches.add(warmKey)) return null
        return try {
            ensureDecryptedChunk(session, chunk)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Throwable) {
            null
        } finally {
            activeChunkPrefetches.remove(warmKey)
        }
    }

    /**
     * Example: with 10 chunks, head 3 and tail 2 give indices 0, 1, 2, 8, 9; head 8 and tail 4
     * overlap and collapse to 0..9 with no repeats.
     */
    private fun playbackStartChunks(
        session: StreamingMediaSession,
        headCount: Int,
        tailCount: Int
    ): List<StreamingChunk> {
        val head = session.chunks.take(headCount.coerceAtLeast(0))
        val tail = session.chunks.takeLast(tailCount.coerceAtLeast(0))
        return (head + tail).distinctBy(StreamingChunk::index)
    }

    /**
     * Picks how many chunks to warm before playback starts, based on free cache space, stream size
     * and whether the network is stable.
     */
    internal fun adaptiveStartupChunkCount(session: StreamingMediaSession): Int {
        // Average of the positive chunk sizes; an empty list or all-zero sizes give NaN, and the
        // method returns 1.
        val averageChunkBytes = session.chunks
            .map(StreamingChunk::plaintextSize)
            .filter { size -> size > 0L }
            .average()
            .takeIf { value -> !value.isNaN() && value > 0.0 }
            ?: return 1

        // Under 512 MiB of free cache space only about one chunk's worth is targeted; otherwise
        // the target is 6 MiB for streams of at least 128 MiB on a stable network, 4 MiB on any
        // other stable network, and 2 MiB when the network is not stable.
        val targetPrefetchBytes = when {
            appContext.cacheDir.usableSpace < LOW_CACHE_SPACE_BYTES -> averageChunkBytes
            session.totalBytes >= LARGE_STREAM_BYTES && deviceProfile.stableNetwork ->
                6.0 * 1024.0 * 1024.0
            deviceProfile.stableNetwork -> 4.0 * 1024.0 * 1024.0
            else -> 2.0 * 1024.0 * 1024.0
        }

        // Rounds up to whole chunks and clamps to the profile's limit, e.g. a 6 MiB target with
        // 1.5 MiB chunks gives 4.
        return ceil(targetPrefetchBytes / averageChunkBytes)
            .toInt()
            .coerceIn(1, deviceProfile.maxPrefetchChunks)
    }

    private fun isChunkWarm(session: StreamingMediaSession, chunk: StreamingChunk): Boolean {
        val key = chunkCacheKey(session, chunk)
        if (memoryCache.contains(key)) return true
        return isValidDecryptedChunk(decryptedChunkFile(session, chunk), chunk)
    }

    /**
     * The trailing colon keeps abc:proxy from matching abc:proxy2's jobs; only the full cancel
     * clears the warming set, while per-stream cancels leave each mark to its warmChunk's finally
     * block.
     */
    private fun cancelPrefetches(streamKeyPrefix: String? = null) {
        prefetchJobs.keys
            .filter { streamKeyPrefix == null || it.startsWith("$streamKeyPrefix:") }
            .forEach { key -> prefetchJobs.remove(key)?.cancel() }
        if (streamKeyPrefix == null) activeChunkPrefetches.clear()
    }

    private suspend fun ensureDecryptedChunk(
        session: StreamingMediaSession,
        chunk: StreamingChunk
    ): File = withContext(Dispatchers.IO) {
        // Same key as the memory cache; holding its mutex through download and decrypt means a
        // second caller waits, then finds the finished file.
        val lockKey = chunkCacheKey(session, chunk)
        chunkLocks.getOrPut(lockKey) { Mutex() }.withLock {
            val decrypted = decryptedChunkFile(session, chunk)
            // Touching the file on a hit moves it to the back of trimDiskCache's oldest-first
            // deletion order.
            if (isValidDecryptedChunk(decrypted, chunk)) {
                decrypted.setLastModified(System.currentTimeMillis())
                TransferBenchmarkTelemetry.mark(
                    context = appContext,
                    stage = TransferBenchmarkStage.CacheHit,
                    bytes = chunk.plaintextSize,
                    chunks = 1,
                    detail = "tier=disk kind=${session.kind.wireName} chunk=${chunk.index}"
                )
                return@withContext decrypted
            }
            TransferBenchmarkTelemetry.mark(
                context = appContext,
                stage = TransferBenchmarkStage.CacheMiss,
                bytes = chunk.plaintextSize,
                chunks = 1,
                detail = "kind=${session.kind.wireName} chunk=${chunk.index}"
            )

            // Download and decryption write to .tmp files that are renamed into place when complete.
            val encrypted = encryptedChunkFile(session, chunk)
            val downloadingPart = File(encrypted.parentFile, "${encrypted.name}.tmp")
            val decryptingPart = File(decrypted.parentFile, "${decrypted.name}.tmp")
            encrypted.parentFile?.mkdirs()
            decrypted.parentFile?.mkdirs()
            // Partial files from an earlier attempt are removed before writing.
            downloadingPart.delete()
            decryptingPart.delete()

            try {
                val downloadStartedAt = SystemClock.elapsedRealtime()
                // Limits how many chunks download at once across all streams; a failed result is
                // rethrown as an IOException carrying the original cause.
                downloadSemaphore.withPermit {
                    telegramRepository.downloadEncryptedBlob(
                        TelegramDownloadRequest(
                            blobRemoteId = chunk.remoteId,
                            destination = downloadingPart
                        )
                    ).getOrElse { throwable ->
                        throw IOException(
                            throwable.message ?: "Telegram video chunk download failed.",
                            throwable
                        )
                    }
                }
                TransferBenchmarkTelemetry.mark(
                    context = appContext,
                    stage = TransferBenchmarkStage.Download,
                    bytes = chunk.encryptedSize,
                    chunks = 1,
                    elapsedMillis = SystemClock.elapsedRealtime() - downloadStartedAt,
                    detail = "kind=${session.kind.wireName} chunk=${chunk.index}"
                )
                encrypted.delete()
                // When renameTo fails, the bytes are copied over and the staged file removed.
                if (!downloadingPart.renameTo(encrypted)) {
                    downloadingPart.copyTo(encrypted, overwrite = true)
                    downloadingPart.delete()
                }

                val decryptStartedAt = SystemClock.elapsedRealtime()
                // Decryption streams through 8 KiB buffers under its own smaller semaphore and is
                // given the chunk's expected encrypted SHA-256 hex and a fresh digest.
                decryptSemaphore.withPermit {
                    encrypted.inputStream().buffered(8 * 1024).use { input ->
                        decryptingPart.outputStream().buffered(8 * 1024).use { output ->
                            FileEncryptor(session.secretKey).decryptChunk(
                                input = input,
                                output = output,
                                expectedEncryptedSha256Hex = chunk.encryptedSha256Hex,
                                sharedPlaintextDigest = MessageDigest.getInstance("SHA-256")
                            )
                        }
                    }
                }
                TransferBenchmarkTelemetry.mark(
                    context = appContext,
                    stage = TransferBenchmarkStage.Decrypt,
                    bytes = chunk.plaintextSize,
                    chunks = 1,
                    elapsedMillis = SystemClock.elapsedRealtime() - decryptStartedAt,
                    detail = "kind=${session.kind.wireName} chunk=${chunk.index}"
                )
                // Only a non-empty file whose length equals plaintextSize is accepted; anything
                // else fails the call, and the finally block deletes the partial output.
                if (!isValidDecryptedChunk(decryptingPart, chunk)) {
                    throw IOException("Decrypted video chunk has an unexpected size.")
                }
                decrypted.delete()
                if (!decryptingPart.renameTo(decrypted)) {
                    decryptingPart.copyTo(decrypted, overwrite = true)
                    decryptingPart.delete()
                }
                decrypted.setLastModified(System.currentTimeMillis())
                // Trims with the default limit while still holding this chunk's lock; the new file
                // is the most recently modified, so it is deleted last.
                trimDiskCache()
                decrypted
            } finally {
                downloadingPart.delete()
                decryptingPart.delete()
                encrypted.delete()
            }
        }
    }

    private fun readFromDisk(
        decrypted: File,
        chunkOffset: Long,
        target: ByteArray,
        targetOffset: Int,
        requested: Int
    ): Int {
        // Reads of up to 128 KiB go straight into target through RandomAccessFile; the result can
        // be fewer bytes than requested, or -1 at end of file.
        if (requested <= DIRECT_READ_THRESHOLD_BYTES) {
            return RandomAccessFile(decrypted, "r").use { file ->
                file.seek(chunkOffset)
                file.read(target, targetOffset, requested)
            }
        }

        // A 512 KiB pooled direct buffer serves requests up to that size; larger ones get a
        // one-off buffer of exactly their size, e.g. 1 MiB, which release does not keep.
        val buffer = directBufferPool.acquire(requested)
        return try {
            // The limit stops the channel read at the requested byte count even when the buffer is
            // larger.
            FileChannel.open(decrypted.toPath(), StandardOpenOption.READ).use { channel ->
                channel.position(chunkOffset)
                (buffer as Buffer).clear()
                (buffer as Buffer).limit(minOf(buffer.capacity(), requested))
                val read = channel.read(buffer)
                if (read > 0) {
                    (buffer as Buffer).flip()
                    buffer.get(target, targetOffset, read)
                }
                read
            }
        } finally {
            directBufferPool.release(buffer)
        }
    }

    /**
     * Decrypted and encrypted files share one layout, a per-stream folder named by safeNamespace
     * plus one file per chunk index, e.g. decrypted/abc_proxy/chunk-3.bin.
     */
    private fun decryptedChunkFile(
        session: StreamingMediaSession,
        chunk: StreamingChunk
    ): File = File(
        File(decryptedRoot, safeNamespace(session)),
        "chunk-${chunk.index}.bin"
    )

    private fun encryptedChunkFile(
        session: StreamingMediaSession,
        chunk: StreamingChunk
    ): File = File(
        File(encryptedRoot, safeNamespace(session)),
        "chunk-${chunk.index}.stdbin"
    )

    /**
     * A zero-length file never counts as valid, so a chunk whose plaintextSize is 0 is never
     * treated as cached.
     */
    private fun isValidDecryptedChunk(
        file: File,
        chunk: StreamingChunk
    ): Boolean = file.exists() && file.length() == chunk.plaintextSize && file.length() > 0L

    /**
     * Gives keys like abc_proxy:3, shared by the memory cache, the chunk locks and the warming
     * set.
     */
    private fun chunkCacheKey(session: StreamingMediaSession, chunk: StreamingChunk): String =
        "${safeNamespace(session)}:${chunk.index}"

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
     * so abc:proxy becomes abc_proxy.
     */
    private fun safeNamespace(session: StreamingMediaSession): String =
        session.streamKey.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * Counts only files under the decrypted root, recursively, and deletes the least recently
     * modified first until the total is at most maxBytes, so 0 empties it; empty stream folders in
     * both roots are then removed.
     */
    internal fun trimDiskCache(maxBytes: Long = maxDiskCacheBytes()) {
        val files = decryptedRoot.walkTopDown()
            .filter(File::isFile)
            .sortedBy(File::lastModified)
            .toMutableList()
        var currentBytes = files.sumOf { it.length() }
        while (currentBytes > maxBytes && files.isNotEmpty()) {
            val oldest = files.removeAt(0)
            currentBytes -= oldest.length()
            oldest.delete()
        }
        deleteEmptyDirectories(decryptedRoot)
        deleteEmptyDirectories(encryptedRoot)
    }

    /**
     * .tmp files anywhere in the cache are leftovers of interrupted work; encrypted files older
     * than 30 minutes are also removed.
     */
    private fun cleanupInterruptedWork() {
        cacheRoot.walkTopDown()
            .filter { file -> file.isFile && (file.extension == "tmp" || file.name.endsWith(".tmp")) }
            .forEach(File::delete)
        val staleBefore = System.currentTimeMillis() - ENCRYPTED_STAGING_TTL_MS
        encryptedRoot.walkTopDown()
            .filter { file -> file.isFile && file.lastModified() < staleBefore }
            .forEach(File::delete)
    }

    private fun deleteEmptyDirectories(root: File) {
        // Bottom-up order visits children before parents, so a folder emptied by deleting its
        // empty subfolders is itself deleted in the same pass; the root stays.
        root.walkBottomUp()
            .filter { it.isDirectory && it != root && it.listFiles().isNullOrEmpty() }
            .forEach(File::delete)
    }

    private fun dynamicMemoryCacheBytes(): Long {
        // One eighth of the max heap, clamped to 12..32 MiB: a 512 MiB heap gives 32 MiB, and a 64
        // MiB heap gives 12 MiB.
        val heapBytes = Runtime.getRuntime().maxMemory()
        return (heapBytes / 8L).coerceIn(MIN_MEMORY_CACHE_BYTES, MAX_MEMORY_CACHE_BYTES)
    }

    internal fun maxDiskCacheBytes(): Long {
        // A tenth of the usable space on the decrypted root's volume, clamped to 192..768 MiB;
        // e.g. 4 GiB free gives about 410 MiB.
        val availableBytes = decryptedRoot.usableSpace
        return (availableBytes / 10L).coerceIn(MIN_DISK_CACHE_BYTES, MAX_DISK_CACHE_BYTES)
    }

    /**
     * LRU cache of decrypted chunk bytes, bounded by total array size; every public method
     * synchronizes on the instance.
     */
    private class DecryptedMemoryCache(private val maxBytes: Long) {
        /**
         * accessOrder true makes get move an entry to the end, so iteration starts at the least
         * recently used; containsKey does not change the order.
         */
        private val values = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {}
        private var currentBytes = 0L

        @Synchronized
        fun get(key: String): ByteArray? = values[key]

        @Synchronized
        fun contains(key: String): Boolean = values.containsKey(key)

        @Synchronized
        fun put(key: String, bytes: ByteArray) {
            // An array larger than the whole budget is not stored at all.
            if (bytes.size > maxBytes) return
            // Replacing a key first subtracts the old array's size, so currentBytes stays the sum
            // of stored sizes.
            values.remove(key)?.let { currentBytes -= it.size }
            values[key] = bytes
            currentBytes += bytes.size
            trim()
        }

        @Synchronized
        fun clear() {
            values.clear()
            currentBytes = 0L
        }

        @Synchronized
        fun trimTo(targetBytes: Long) {
            val safeTarget = targetBytes.coerceAtLeast(0L)
            val iterator = values.entries.iterator()
            while (currentBytes > safeTarget && iterator.hasNext()) {
                currentBytes -= iterator.next().value.size
                iterator.remove()
            }
        }

        private fun trim() {
            val iterator = values.entries.iterator()
            while (currentBytes > maxBytes && iterator.hasNext()) {
                currentBytes -= iterator.next().value.size
                iterator.remove()
            }
        }
    }

    /**
     * Reuses direct ByteBuffers of one fixed size for large disk reads; acquire and release
     * synchronize on the pool.
     */
    private class DirectBufferPool(
        private val bufferBytes: Int,
        private val maxBuffers: Int
    ) {
        private val buffers = ArrayDeque<ByteBuffer>()

        @Synchronized
        fun acquire(minBytes: Int): ByteBuffer {
            // Only requests that fit the standard size reuse a pooled buffer; others allocate the
            // larger of the two sizes.
            return if (minBytes <= bufferBytes && buffers.isNotEmpty()) {
                buffers.removeFirst()
            } else {
                ByteBuffer.allocateDirect(maxOf(bufferBytes, minBytes))
            }
        }

        @Synchronized
        fun release(buffer: ByteBuffer) {
            // Only standard-size buffers are kept, up to maxBuffers; others are left to the
            // garbage collector.
            if (buffer.capacity() == bufferBytes && buffers.size < maxBuffers) {
                (buffer as Buffer).clear()
                buffers.addLast(buffer)
            }
        }

        @Synchronized
        fun clear() {
            buffers.clear()
        }
    }

    private companion object {
        const val CACHE_DIR = "video_stream_cache"
        const val MAX_PARALLEL_DECRYPTS = 3
        const val MAX_MEMORY_CHUNK_BYTES = 8L * 1024L * 1024L
        const val MAX_MEMORY_CACHE_BYTES = 32L * 1024L * 1024L
        const val MIN_MEMORY_CACHE_BYTES = 12L * 1024L * 1024L
        const val DIRECT_READ_THRESHOLD_BYTES = 128 * 1024
        const val DIRECT_BUFFER_BYTES = 512 * 1024
        const val DIRECT_BUFFER_POOL_SIZE = 4
        const val MAX_DISK_CACHE_BYTES = 768L * 1024L * 1024L
        const val MIN_DISK_CACHE_BYTES = 192L * 1024L * 1024L
        const val ENCRYPTED_STAGING_TTL_MS = 30L * 60L * 1000L
        const val ROLLING_WINDOW_BEFORE_BYTES = 8L * 1024L * 1024L
        const val ROLLING_WINDOW_AFTER_BYTES = 30L * 1024L * 1024L
        const val SEEK_WINDOW_BEFORE_BYTES = 12L * 1024L * 1024L
        const val SEEK_WINDOW_AFTER_BYTES = 40L * 1024L * 1024L
        const val SEEK_WINDOW_BEFORE_CHUNKS = 2
        const val SEEK_WINDOW_AFTER_CHUNKS = 4
        const val PREFETCH_SETTLE_DELAY_MS = 35L
        const val STARTUP_REST_PREFETCH_DELAY_MS = 120L
        const val LOW_CACHE_SPACE_BYTES = 512L * 1024L * 1024L
        const val LARGE_STREAM_BYTES = 128L * 1024L * 1024L
    }
}

// Keys a chunk list by its lowest index, highest index and count.
private fun List<StreamingChunk>.chunkKey(): String {
    // Example: indices 7, 4 and 5 give 4-7-3, so two lists with the same bounds and size share a
    // key.
    if (isEmpty()) return "empty"
    val first = minOf { it.index }
    val last = maxOf { it.index }
    return "$first-$last-$size"
}
