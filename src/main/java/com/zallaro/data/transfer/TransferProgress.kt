/*
 * Snapshot of one file's transfer, deriving a single 0..1 progress value from its counts.
 */
package com.zallaro.data.transfer

import kotlin.math.max

data class TransferProgress(
    val fileName: String,
    val stage: TransferStage,
    val completedChunks: Int,
    val totalChunks: Int,
    val processedBytes: Long,
    val totalBytes: Long,
    val overallFraction: Float? = null
) {
        val fraction: Float
        get() {
            val explicit = overallFraction
            if (explicit != null) {
                // A supplied overall fraction overrides both counts, clamped to 0..1.
                return explicit.coerceIn(0f, 1f)
            }

            // With neither total known, report zero instead of dividing by zero.
            if (totalBytes <= 0L && totalChunks <= 0) {
                return 0f
            }

            val byteProgress = if (totalBytes > 0) processedBytes.toFloat() / totalBytes.toFloat() else 0f
            val chunkProgress = if (totalChunks > 0) completedChunks.toFloat() / totalChunks.toFloat() else 0f
            // Use the further-along measure: 50 of 200 bytes (0.25) and 3 of 4 chunks (0.75) gives
            // 0.75.
            return max(byteProgress, chunkProgress).coerceIn(0f, 1f)
        }
}
