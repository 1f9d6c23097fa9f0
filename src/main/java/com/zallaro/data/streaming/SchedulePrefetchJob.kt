/*
 * Warms a list of upcoming chunks in parallel, either inside a suspending call or as a background
 * job launched on scope and tracked in prefetchJobs by key.
 */
package com.zallaro.data.streaming

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

private suspend fun StreamingChunkStore.schedulePrefetchJob(
    nextChunks: List<StreamingChunk>,
    session: StreamingMediaSession,
) = supervisorScope {
    nextChunks
        .map { chunk ->
            async { warmChunk(session, chunk) }
        }
        .awaitAll()
}

internal fun StreamingChunkStore.schedulePrefetchJob(
    jobKey: String,
    nextChunks: List<StreamingChunk>,
    session: StreamingMediaSession,
    prioritize: Boolean,
) {
    // Assigning under jobKey replaces any job already stored for that key without cancelling it.
    prefetchJobs[jobKey] = scope.launch {
        try {
            if (!prioritize) {
                // Non-prioritized work starts 35 ms late; cancelling the job during this delay
                // skips all warming.
                delay(35)
            }
            supervisorScope {
                nextChunks.map { chunk ->
                    async {
                        warmChunk(session, chunk)
                    }
                }.awaitAll()
            }
        } finally {
            // The job entry is dropped however the prefetch ends.
            prefetchJobs.remove(jobKey)
        }
    }
}
