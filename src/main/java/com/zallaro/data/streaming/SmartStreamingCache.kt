/*
 * Puts a media3 SimpleCache in front of an encrypted chunk-store data source, so player reads come
 * from disk when they can, and schedules background byte-range prefetches into that same cache.
 * Each public prefetch call looks up the stream's session, asks the chunk store to prefetch
 * chunks, then hands a byte window to prefetchBytes. prefetchBytes clamps the range, checks the
 * cache and launches a delayed CacheWriter on an IO scope, with a limit on how many run at once.
 * activePrefetches and activeWriters share keys of the form "cacheKey:reason:bucket", which
 * cancelPrefetch and clear use to find and cancel work.
 */
package com.zallaro.data.streaming

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.zallaro.data.transfer.TransferBenchmarkStage
import com.zallaro.data.transfer.TransferBenchmarkTelemetry
import com.zallaro.data.transfer.TransferDeviceProfile
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class SmartStreamingCache(
    context: Context,
    private val chunkStore: StreamingChunkStore,
) : DataSource.Factory {
    private val appContext = context.applicationContext
    private val databaseProvider = StandaloneDatabaseProvider(appContext)
    private val cacheDirectory = File(appContext.cacheDir, CACHE_DIR).apply { mkdirs() }
    /**
     * maxCacheBytes reads cacheDirectory, so this field must stay declared after cacheDirectory,
     * which also creates the folder before SimpleCache opens it.
     */
    private val cache = SimpleCache(
        cacheDirectory,
        LeastRecentlyUsedCacheEvictor(maxCacheBytes()),
        databaseProvider,
    )
    private val upstreamFactory = EncryptedStreamingDataSource.Factory(chunkStore)
    /**
     * Reads and prefetch writes both key entries through stableCacheKey, so a player read finds
     * bytes that a CacheWriter stored for the same stream.
     */
    private val cacheKeyFactory = CacheKeyFactory { dataSpec -> stableCacheKey(dataSpec.uri) }
    private val cacheDataSourceFactory = CacheDataSource.Factory()
        .setCache(cache)
        .setCacheKeyFactory(cacheKeyFactory)
        .setUpstreamDataSourceFactory(upstreamFactory)
        .setCacheWriteDataSinkFactory(
            CacheDataSink.Factory()
                .setCache(cache)
                .setFragmentSize(CACHE_FRAGMENT_BYTES)
                .setBufferSize(CACHE_WRITE_BUFFER_BYTES),
        )
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    /**
     * SupervisorJob keeps one failed prefetch coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefetchSemaphore = Semaphore(MAX_PARALLEL_PREFETCHES)
    private val activePrefetches = ConcurrentHashMap.newKeySet<String>()
    private val activeWriters = ConcurrentHashMap<String, CacheWriter>()
    /**
     * Last playback-prefetch time per session streamKey, used by the 850 ms throttle.
     */
    private val lastPlaybackPrefetchAt = ConcurrentHashMap<String, Long>()

    override fun createDataSource(): DataSource = cacheDataSourceFactory.createDataSource()

    /**
     * Does nothing for a null URI or one with no session; otherwise caches the first 6 MiB, or the
     * whole stream if it is shorter.
     */
    fun preloadVisible(uri: Uri?) {
        val session = uri?.let(chunkStore::sessionFor) ?: return
        chunkStore.prefetchPlaybackStart(session, VISIBLE_CHUNK_PREFETCH, VISIBLE_TAIL_CHUNK_PREFETCH)
        prefetchBytes(
            uri = session.uri,
            position = 0L,
            length = minOf(VISIBLE_CACHE_WINDOW_BYTES, session.totalBytes),
            reason = "visible",
        )
    }

    fun prefetchStartup(uri: Uri?) {
        val session = uri?.let(chunkStore::sessionFor) ?: return
        val startupChunks = adaptiveStartupChunkPrefetch(session)
        chunkStore.prefetchPlaybackStart(session, startupChunks, STARTUP_TAIL_CHUNK_PREFETCH)
        prefetchBytes(session.uri, 0L, adaptiveStartupBytes(session), "startup")
    }

    /**
     * Unforced calls for the same streamKey within 850 ms of the last one are dropped; forced
     * calls always run and reset the timer. A rolling window is 6 MiB back plus 14 MiB ahead, and
     * a seek window is 10 MiB back plus 36 MiB ahead. At byte 2 MiB a rolling start of -4 MiB is
     * clamped to 0 in prefetchBytes, but the 20 MiB length is kept, so the window shifts forward.
     */
    fun prefetchPlaybackPosition(uri: Uri?, positionMs: Long, durationMs: Long, force: Boolean = false) {
        val session = uri?.let(chunkStore::sessionFor) ?: return
        val now = System.currentTimeMillis()
        val key = session.streamKey
        if (!force) {
            val last = lastPlaybackPrefetchAt[key] ?: 0L
            if (now - last < PLAYBACK_PREFETCH_THROTTLE_MS) return
        }
        lastPlaybackPrefetchAt[key] = now
        val bytePosition = playbackBytePosition(
            totalBytes = session.totalBytes,
            positionMs = positionMs,
            durationMs = durationMs,
        )
        if (force) chunkStore.prefetchSeek(session.uri, bytePosition) else chunkStore.prefetchAround(session.uri, bytePosition)
        val backBuffer = if (force) SEEK_BACK_BUFFER_BYTES else ROLLING_BACK_BUFFER_BYTES
        val forwardBuffer = if (force) SEEK_FORWARD_BUFFER_BYTES else PLAYBACK_CACHE_WINDOW_BYTES
        prefetchBytes(
            uri = session.uri,
            position = bytePosition - backBuffer,
            length = backBuffer + forwardBuffer,
            reason = if (force) "seek" else "rolling",
        )
    }

    fun prefetchSeek(uri: Uri?, positionMs: Long, durationMs: Long) {
        prefetchPlaybackPosition(uri, positionMs, durationMs, force = true)
    }

    /**
     * Writers are matched by the "key:" prefix, so every reason and bucket for this stream is
     * cancelled. Only writers already registered in activeWriters are found.
     */
    fun cancelPrefetch(uri: Uri?) {
        if (uri == null) return
        val key = stableCacheKey(uri)
        activeWriters.keys
            .filter { it.startsWith("$key:") }
            .forEach { writerKey ->
                activeWriters.remove(writerKey)?.cancel()
                activePrefetches.remove(writerKey)
            }
        chunkStore.cancelPrefetch(uri)
    }

    fun clear() {
        activeWriters.values.forEach(CacheWriter::cancel)
        activeWriters.clear()
        activePrefetches.clear()
        lastPlaybackPrefetchAt.clear()
        // Failures while removing cached resources are swallowed, so clear never throws from here.
        runCatching {
            cache.keys.toList().forEach(cache::removeResource)
        }
    }

    /**
     * Clamps start into [0, totalBytes-1] and the length to the bytes remaining. With a 10 MiB
     * stream, position 9 MiB and length 20 MiB, 1 MiB is fetched.
     */
    private fun prefetchBytes(uri: Uri, position: Long, length: Long, reason: String) {
        if (length <= 0L) return
        val session = chunkStore.sessionFor(uri) ?: return
        val start = position.coerceIn(0L, (session.totalBytes - 1L).coerceAtLeast(0L))
        val boundedLength = minOf(length, (session.totalBytes - start).coerceAtLeast(0L))
        if (boundedLength <= 0L) return
        val cacheKey = stableCacheKey(uri)
        if (cache.isCached(cacheKey, start, boundedLength)) {
            TransferBenchmarkTelemetry.mark(appContext, TransferBenchmarkStage.CacheHit, boundedLength, detail = "tier=exo reason=$reason")
            return
        }
        TransferBenchmarkTelemetry.mark(appContext, TransferBenchmarkStage.CacheMiss, boundedLength, detail = "tier=exo reason=$reason")
        // Buckets are 2 MiB, so a start of 5 MiB falls in bucket 2. Requests with the same reason
        // in the same bucket share one key and are deduplicated.
        val bucket = start / PREFETCH_BUCKET_BYTES
        val prefetchKey = "$cacheKey:$reason:$bucket"
        // Set.add returns false when this key is already in flight, so the duplicate is dropped.
        if (!activePrefetches.add(prefetchKey)) return
        // A rolling window in a new bucket cancels older rolling writers for the same stream, so
        // only the latest playback position keeps fetching.
        if (reason == "rolling") {
            activeWriters.keys
                .filter { it.startsWith("$cacheKey:rolling:") && it != prefetchKey }
                .forEach { key -> activeWriters.remove(key)?.cancel(); activePrefetches.remove(key) }
        }
        scope.launch {
            try {
                // Startup and visible work waits longer so that more urgent requests go first.
                // Seeks start at once, and rolling requests wait briefly.
                when (reason) {
                    "startup" -> delay(STARTUP_CACHE_DELAY_MS)
                    "visible" -> delay(VISIBLE_CACHE_DELAY_MS)
                    "seek" -> Unit
                    else -> delay(PREFETCH_COALESCE_DELAY_MS)
                }
                prefetchSemaphore.withPermit {
                    // Checked again after the delay and the permit wait, because another writer
                    // may have filled the range in the meantime.
                    if (cache.getCachedBytes(cacheKey, start, boundedLength) >= boundedLength || cache.isCached(cacheKey, start, boundedLength)) return@withPermit
                    val request = DataSpec.Builder()
                        .setUri(uri)
                        .setPosition(start)
                        .setLength(boundedLength)
                        .setKey(cacheKey)
                        .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
                        .build()
                    val writer = CacheWriter(
                        cacheDataSourceFactory.createDataSourceForDownloading(),
                        request,
                        ByteArray(PREFETCH_BUFFER_BYTES),
                        null,
                    )
                    // Registered only once it exists, so cancelPrefetch can reach it while it is
                    // caching.
                    activeWriters[prefetchKey] = writer
                    // On an IOException the chunk store is asked to prefetch around the start
                    // instead. runCatching swallows other failures too.
                    runCatching { writer.cache() }
                        .onFailure { error ->
                            if (error is IOException) chunkStore.prefetchAround(uri, start)
                        }
                    activeWriters.remove(prefetchKey)
                }
            } finally {
                // Runs on success, failure or cancellation, so a later call for the same bucket
                // can try again.
                activePrefetches.remove(prefetchKey)
            }
        }
    }

    /**
     * Maps a play position to a byte offset in proportion to elapsed time. 30 s of 120 s in a 100
     * MB stream gives 25 MB. If the duration is unknown, zero or negative, it returns 0.
     */
    private fun playbackBytePosition(totalBytes: Long, positionMs: Long, durationMs: Long): Long {
        if (totalBytes <= 0L) return 0L
        if (durationMs <= 0L || durationMs == C.TIME_UNSET) return 0L
        val clamped = positionMs.coerceIn(0L, durationMs)
        return ((clamped.toDouble() / durationMs.toDouble()) * totalBytes.toDouble())
            .toLong()
            .coerceIn(0L, (totalBytes - 1L).coerceAtLeast(0L))
    }

    /**
     * Uses the streaming session key when there is one, otherwise the full URI string.
     */
    private fun stableCacheKey(uri: Uri): String = streamingSessionKey(uri) ?: uri.toString()

    /**
     * Averages the positive plaintext chunk sizes. An empty list gives NaN, which falls back to 1
     * chunk. With a 4 MiB budget and a 1.5 MiB average, ceil(2.67) = 3 chunks, clamped to between
     * 1 and the profile's maxPrefetchChunks.
     */
    private fun adaptiveStartupChunkPrefetch(session: StreamingMediaSession): Int {
        val averageChunkBytes = session.chunks.map { it.plaintextSize }.filter { it > 0L }.average()
        if (averageChunkBytes.isNaN() || averageChunkBytes <= 0.0) return STARTUP_CHUNK_PREFETCH
        val desired = ceil(adaptiveStartupBytes(session).toDouble() / averageChunkBytes).toInt()
        val profile = TransferDeviceProfile.from(appContext)
        return desired.coerceIn(STARTUP_CHUNK_PREFETCH, profile.maxPrefetchChunks)
    }

    /**
     * Takes the smallest of the network budget, 1/32 of free disk space (at least 1 MiB) and the
     * stream size. With 64 MiB free the cap is 2 MiB, so the 4 MiB budget becomes 2 MiB. Battery
     * saver without charging wins first, then an unstable network.
     */
    private fun adaptiveStartupBytes(session: StreamingMediaSession): Long {
        val profile = TransferDeviceProfile.from(appContext)
        val pressureCap = (cacheDirectory.usableSpace / 32L).coerceAtLeast(MIN_STARTUP_PREFETCH_BYTES)
        val networkBudget = when {
            profile.batterySaver && !profile.charging -> MIN_STARTUP_PREFETCH_BYTES
            !profile.stableNetwork -> 2_097_152L
            session.totalBytes < 128L * 1024L * 1024L -> 4_194_304L
            else -> 8_388_608L
        }
        return minOf(networkBudget, pressureCap, session.totalBytes).coerceAtLeast(0L)
    }

    /**
     * One eighth of free space, kept between 128 and 512 MiB. 2 GiB free gives 256 MiB.
     */
    private fun maxCacheBytes(): Long =
        (cacheDirectory.usableSpace / 8L)
            .coerceIn(MIN_CACHE_BYTES, MAX_CACHE_BYTES)

    private companion object {
        const val CACHE_DIR = "exo_stream_cache"
        const val MIN_CACHE_BYTES = 128L * 1024L * 1024L
        const val MAX_CACHE_BYTES = 512L * 1024L * 1024L
        const val MIN_STARTUP_PREFETCH_BYTES = 1024L * 1024L
        const val PLAYBACK_PREFETCH_THROTTLE_MS = 850L
        const val PLAYBACK_CACHE_WINDOW_BYTES = 14L * 1024L * 1024L
        const val SEEK_BACK_BUFFER_BYTES = 10L * 1024L * 1024L
        const val SEEK_FORWARD_BUFFER_BYTES = 36L * 1024L * 1024L
        const val ROLLING_BACK_BUFFER_BYTES = 6L * 1024L * 1024L
        const val VISIBLE_CACHE_WINDOW_BYTES = 6L * 1024L * 1024L
        const val PREFETCH_BUCKET_BYTES = 2L * 1024L * 1024L
        const val PREFETCH_COALESCE_DELAY_MS = 75L
        const val VISIBLE_CACHE_DELAY_MS = 160L
        const val STARTUP_CACHE_DELAY_MS = 220L
        // Cache files are split into 2 MiB fragments, the same size as a prefetch bucket.
        const val CACHE_FRAGMENT_BYTES = 2L * 1024L * 1024L
        const val CACHE_WRITE_BUFFER_BYTES = 128 * 1024
        const val PREFETCH_BUFFER_BYTES = 128 * 1024
        const val MAX_PARALLEL_PREFETCHES = 3
        const val STARTUP_CHUNK_PREFETCH = 1
        const val STARTUP_TAIL_CHUNK_PREFETCH = 1
        const val VISIBLE_CHUNK_PREFETCH = 1
        const val VISIBLE_TAIL_CHUNK_PREFETCH = 1
    }
}
