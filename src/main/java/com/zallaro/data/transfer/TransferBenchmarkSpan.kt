/*
 * Holds one started timing for a stage, with default bytes, chunks and detail, and hands itself
 * back to TransferBenchmarkTelemetry to be logged.
 */
package com.zallaro.data.transfer

import android.content.Context

class TransferBenchmarkSpan internal constructor(
    internal val context: Context,
    internal val stage: TransferBenchmarkStage,
    internal val startedAtMillis: Long,
    internal val bytes: Long?,
    internal val chunks: Int?,
    internal val detail: String?,
) {
    /**
     * Null arguments fall back to the values given at start; a second call logs a second line.
     */
    fun end(
        bytes: Long? = null,
        chunks: Int? = null,
        detail: String? = null,
    ) {
        TransferBenchmarkTelemetry.end(
            span = this,
            bytes = bytes,
            chunks = chunks,
            detail = detail,
        )
    }
}
