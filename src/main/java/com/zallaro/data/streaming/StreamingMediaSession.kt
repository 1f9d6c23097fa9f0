/*
 * Describes one streamable item: its plaintext size, ordered chunks and decryption key. Its
 * streamKey and uri are built so that streamingSessionKey on the uri reproduces the streamKey.
 */
package com.zallaro.data.streaming

import android.net.Uri
import javax.crypto.SecretKey

data class StreamingMediaSession(
    val recordId: String,
    val kind: StreamingMediaKind,
    val mimeType: String,
    val displayName: String,
    val totalBytes: Long,
    val chunks: List<StreamingChunk>,
    val secretKey: SecretKey,
) {
    val streamKey: String = "$recordId:${kind.wireName}"

    val uri: Uri = Uri.Builder()
        .scheme(STREAM_SCHEME)
        .authority(recordId)
        .appendPath(kind.wireName)
        .build()

    /**
     * Binary search that assumes chunks are sorted by plaintextOffset and do not overlap; e.g.
     * with 4 MiB chunks, position 9 MiB finds the chunk at 8 MiB, and gaps yield null.
     */
    fun chunkForPosition(position: Long): StreamingChunk? {
        if (position !in 0 until totalBytes) return null
        var low = 0
        var high = chunks.lastIndex
        while (low <= high) {
            val middle = (low + high) ushr 1
            val chunk = chunks[middle]
            when {
                position < chunk.plaintextOffset -> high = middle - 1
                position >= chunk.plaintextOffset + chunk.plaintextSize -> low = middle + 1
                else -> return chunk
            }
        }
        return null
    }

    fun prefetchWindow(position: Long, beforeChunks: Int, afterChunks: Int): List<StreamingChunk> {
        val current = chunkForPosition(position)?.index ?: 0
        val first = (current - beforeChunks).coerceAtLeast(0)
        val last = (current + afterChunks).coerceAtMost(chunks.lastIndex)
        return chunks.filter { it.index in first..last }
    }

    fun rollingWindow(position: Long, beforeBytes: Long, afterBytes: Long): List<StreamingChunk> {
        if (chunks.isEmpty() || totalBytes <= 0) return emptyList()
        // Both ends are inclusive: at 50 MiB with 8 MiB before and 30 MiB after, the window spans
        // 42 to 80 MiB, and a chunk is kept if any of its bytes overlap.
        val current = position.coerceIn(0, totalBytes - 1)
        val start = (current - beforeBytes.coerceAtLeast(0)).coerceAtLeast(0)
        val end = (current + afterBytes.coerceAtLeast(0)).coerceAtMost(totalBytes - 1)
        return chunks.filter { chunk ->
            chunk.plaintextOffset < end + 1 && chunk.plaintextOffset + chunk.plaintextSize > start
        }
    }
}
