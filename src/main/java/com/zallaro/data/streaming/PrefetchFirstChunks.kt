/*
 * Warms the session's leading chunks in parallel and suspends until all of them finish.
 */
package com.zallaro.data.streaming

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

private suspend fun StreamingChunkStore.prefetchFirstChunks(
    session: StreamingMediaSession,
    count: Int,
) = supervisorScope {
    // A count of 2 with an adaptive count of 4 warms four chunks; the clamp keeps take() from
    // getting a negative value.
    session.chunks
        .take(maxOf(count, adaptiveStartupChunkCount(session)).coerceAtLeast(0))
        .map { chunk ->
            async { warmChunk(session, chunk) }
        }
        .awaitAll()
}
