package com.zallaro.data.streaming

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

private suspend fun StreamingChunkStore.schedulePrefetchJob(
    nextChunks: List<StreamingChunk>,
    session: StreamingMediaSession,
) = supervisorScope {
    // supervisorScope lets the other warms run if one fails; awaitAll still rethrows that failure.
    nextChunks
        .map { chunk ->
            async { warmChunk(session, chunk) }
        }
        .awaitAll()
}
