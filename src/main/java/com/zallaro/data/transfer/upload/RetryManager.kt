/*
 * Runs a Result-returning suspend block up to maxAttempts times and returns the first successful
 * value, waiting with doubling delays between failures. After the last failure it throws
 * ChunkUploadException carrying the part index and the last error.
 */
package com.zallaro.data.transfer.upload

import com.zallaro.data.transfer.ChunkUploadException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class RetryManager(
    private val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
    private val initialDelayMillis: Long = DEFAULT_INITIAL_DELAY_MS,
    private val maxDelayMillis: Long = DEFAULT_MAX_DELAY_MS
) {
    suspend fun <T> retryChunk(
        partIndex: Int,
        block: suspend (attempt: Int) -> Result<T>
    ): T {
        var delayMillis = initialDelayMillis
        var lastError: Throwable? = null
        // With the defaults, attempt 1 fails and waits 700 ms, attempt 2 fails and waits 1400 ms,
        // and attempt 3 fails and breaks without waiting. If maxAttempts is zero or less, the loop
        // never runs and the fallback error is thrown.
        for (attempt in 1..maxAttempts) {
            val result = block(attempt)
            result.getOrNull()?.let { return it }
            lastError = result.exceptionOrNull()
            // Cancellation is rethrown as it is, so a cancelled coroutine is neither retried nor
            // wrapped.
            if (lastError is CancellationException) throw lastError
            // Breaking here skips a useless wait before throwing.
            if (attempt == maxAttempts) break
            // Exponential backoff, capped at maxDelayMillis
            delay(delayMillis)
            delayMillis = minOf(delayMillis * 2, maxDelayMillis)
        }
        throw ChunkUploadException(partIndex, lastError ?: IllegalStateException("TDLib unavailable."))
    }

    companion object {
        private const val DEFAULT_MAX_ATTEMPTS = 3
        private const val DEFAULT_INITIAL_DELAY_MS = 700L
        private const val DEFAULT_MAX_DELAY_MS = 3_000L
    }
}
