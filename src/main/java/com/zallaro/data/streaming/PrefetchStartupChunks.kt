/*
 * Warms every given chunk of a session in parallel and returns, in input order, each decrypted
 * file or null where warming was skipped or failed.
 */
package com.zallaro.data.streaming

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

internal suspend fun StreamingChunkStore.prefetchStartupChunks(
    remainingChunks: List<StreamingChunk>,
    session: StreamingMediaSession,
): List<File?> = supervisorScope {
    remainingChunks.map { chunk ->
        async {
            warmChunk(session, chunk)
        }
    }.awaitAll()
}
