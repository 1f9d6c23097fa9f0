/*
 * Serves a registered encrypted stream to a media3 player by resolving its session from the chunk
 * store on open and copying plaintext bytes from the store on each blocking read. open fixes the
 * start position and byte budget and starts prefetching for either startup or a seek. read
 * advances both counters and triggers read-ahead. close resets every field, so the instance can be
 * reopened.
 */
package com.zallaro.data.streaming

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException
import kotlinx.coroutines.runBlocking

class EncryptedStreamingDataSource(
    private val chunkStore: StreamingChunkStore
) : DataSource {
    private var uri: Uri? = null
    private var session: StreamingMediaSession? = null
    private var readPosition: Long = 0L
    private var bytesRemaining: Long = 0L
    private var lastReadAheadBucket: Long = Long.MIN_VALUE

    override fun addTransferListener(transferListener: TransferListener) = Unit

    override fun open(dataSpec: DataSpec): Long {
        val streamUri = dataSpec.uri
        val resolvedSession = chunkStore.sessionFor(streamUri)
            ?: throw IOException("Encrypted stream is not registered.")
        // Bytes from the requested position to the stream end; a position past the end gives 0
        // rather than a negative count.
        val sessionRemaining = (resolvedSession.totalBytes - dataSpec.position).coerceAtLeast(0L)

        uri = streamUri
        session = resolvedSession
        readPosition = dataSpec.position
        // Long.MIN_VALUE never equals a real bucket, so the first successful read after open
        // always prefetches.
        lastReadAheadBucket = Long.MIN_VALUE
        // An unset length means read to the end; otherwise the request is capped, e.g. length 1000
        // at 100 bytes before the end gives 100.
        bytesRemaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
            sessionRemaining
        } else {
            minOf(dataSpec.length, sessionRemaining)
        }
        // Opens within the first 512 KiB count as playback start; later positions count as seeks.
        if (readPosition <= STARTUP_PREFETCH_POSITION_BYTES) {
            chunkStore.prefetchPlaybackStart(
                resolvedSession,
                OPEN_STARTUP_PREFETCH_CHUNKS,
                OPEN_STARTUP_TAIL_PREFETCH_CHUNKS
            )
        } else {
            chunkStore.prefetchSeek(streamUri, readPosition)
        }
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val activeSession = session ?: return C.RESULT_END_OF_INPUT
        val bytesToRead = minOf(length.toLong(), bytesRemaining).toInt()
        // runBlocking holds the calling thread until the store's suspending read returns.
        val readCount = runBlocking {
            chunkStore.read(activeSession, readPosition, buffer, offset, bytesToRead)
        }
        // A zero or negative count from the store ends the input instead of raising an error.
        if (readCount <= 0) return C.RESULT_END_OF_INPUT
        readPosition += readCount
        bytesRemaining -= readCount
        scheduleReadAhead()
        return readCount
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        session = null
        readPosition = 0L
        bytesRemaining = 0L
        lastReadAheadBucket = Long.MIN_VALUE
    }

    // Prefetches only once each time playback enters a new read-ahead bucket.
    private fun scheduleReadAhead() {
        // Bucket index for 2 MiB buckets, e.g. position 3 MiB falls in bucket 1.
        val bucket = readPosition / READ_AHEAD_BUCKET_BYTES
        if (bucket == lastReadAheadBucket) return
        lastReadAheadBucket = bucket
        uri?.let { chunkStore.prefetchAround(it, readPosition) }
    }

    class Factory(
        private val chunkStore: StreamingChunkStore
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource {
            return EncryptedStreamingDataSource(chunkStore)
        }
    }

    private companion object {
        const val STARTUP_PREFETCH_POSITION_BYTES = 512L * 1024
        const val OPEN_STARTUP_PREFETCH_CHUNKS = 1
        const val OPEN_STARTUP_TAIL_PREFETCH_CHUNKS = 1
        const val READ_AHEAD_BUCKET_BYTES = 2L * 1024 * 1024
    }
}
