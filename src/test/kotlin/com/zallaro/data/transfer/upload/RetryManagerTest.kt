/*
 * Checks RetryManager.retryChunk in runTest's virtual time, where backoff delays advance
 * currentTime without real waiting. An attempt that fails every time is tried three times,
 * numbered from 1, and ends in a ChunkUploadException carrying the part index and the last error's
 * message.
 */
package com.zallaro.data.transfer.upload

import com.zallaro.data.transfer.ChunkUploadException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Under Robolectric like the other tests: run outside the sandbox first in the JVM, it left
// android.os.Build unusable for the Robolectric tests after it.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RetryManagerTest {
    @Test
    fun retriesWithBackoffUpToTheLimitButNeverRetriesACancellation() = runTest {
        val attempts = mutableListOf<Int>()
        val error = runCatching {
            RetryManager().retryChunk<String>(partIndex = 4) { attempt ->
                attempts += attempt
                Result.failure(IOException("refused $attempt"))
            }
        }.exceptionOrNull() as ChunkUploadException
        assertEquals(listOf(1, 2, 3), attempts)
        assertEquals(4, error.partIndex)
        assertEquals("refused 3", error.message)
        // 700 ms, then 1400 ms between the three attempts.
        assertEquals(2_100L, currentTime)

        var cancelledAttempts = 0
        val cancelled = runCatching {
            // A CancellationException is rethrown after its first attempt with no backoff, so
            // currentTime stays at 2,100 ms.
            RetryManager().retryChunk<String>(0) { cancelledAttempts++; Result.failure(CancellationException("paused")) }
        }.exceptionOrNull()
        assertEquals("paused", cancelled?.message)
        assertEquals(1, cancelledAttempts)
        assertEquals(2_100L, currentTime)
    }
}
