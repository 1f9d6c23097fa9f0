/*
 * Writes timing lines for transfer stages to the debug log, only when the app is built debuggable;
 * otherwise every call returns without logging. start captures a span on the elapsed-realtime
 * clock, and the span's end comes back here to work out the duration. mark logs one point with an
 * optional caller-supplied duration, and all lines are formatted by messageFor.
 */
package com.zallaro.data.transfer

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.util.Log

object TransferBenchmarkTelemetry {
    private const val TAG = "TeleNavBench"

    fun start(
        context: Context,
        stage: TransferBenchmarkStage,
        bytes: Long? = null,
        chunks: Int? = null,
        detail: String? = null,
    ): TransferBenchmarkSpan? {
        // Returns null when disabled, so callers hold the span as nullable and end it with ?.end.
        if (!context.isEnabled()) return null
        return TransferBenchmarkSpan(
            context = context.applicationContext,
            stage = stage,
            startedAtMillis = SystemClock.elapsedRealtime(),
            bytes = bytes,
            chunks = chunks,
            detail = detail,
        )
    }

    fun mark(
        context: Context,
        stage: TransferBenchmarkStage,
        bytes: Long? = null,
        chunks: Int? = null,
        elapsedMillis: Long? = null,
        detail: String? = null,
    ) {
        if (!context.isEnabled()) return
        Log.d(TAG, messageFor(stage, elapsedMillis, bytes, chunks, detail))
    }

    internal fun end(
        span: TransferBenchmarkSpan,
        bytes: Long?,
        chunks: Int?,
        detail: String?,
    ) {
        if (!span.context.isEnabled()) return
        // Example: started at 1000 ms and ended at 1250 ms gives elapsed_ms=250.
        val elapsedMillis = SystemClock.elapsedRealtime() - span.startedAtMillis
        Log.d(
            TAG,
            messageFor(
                stage = span.stage,
                elapsedMillis = elapsedMillis,
                bytes = bytes ?: span.bytes,
                chunks = chunks ?: span.chunks,
                detail = detail ?: span.detail,
            ),
        )
    }

    private fun Context.isEnabled(): Boolean =
        applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private fun messageFor(
        stage: TransferBenchmarkStage,
        elapsedMillis: Long?,
        bytes: Long?,
        chunks: Int?,
        detail: String?,
    ): String = buildString {
        append("stage=").append(stage.wireName)
        if (elapsedMillis != null) append(" elapsed_ms=").append(elapsedMillis)
        // Negative counts print as zero, so bytes=-5 logs bytes=0.
        if (bytes != null) append(" bytes=").append(bytes.coerceAtLeast(0L))
        if (chunks != null) append(" chunks=").append(chunks.coerceAtLeast(0))
        // A blank detail is dropped; otherwise it is appended raw, as in "stage=upload
        // elapsed_ms=250 bytes=4096 chunks=2 part=3".
        detail?.takeIf(String::isNotBlank)?.let { append(' ').append(it) }
    }
}
