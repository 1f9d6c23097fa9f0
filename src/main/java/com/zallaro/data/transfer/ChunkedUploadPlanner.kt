/*
 * Chooses chunk sizes, chunk counts and worker counts for encrypted transfers from file size and
 * MIME type prefix. Upload sizing starts from initialUploadChunkSizeFor, then AdaptiveChunkSizer
 * moves it between 256 KiB and a per-type maximum as recordUpload reports timings. Sizes are
 * capped so ciphertext plus 33 bytes of overhead fits in 4000 parts of 512 KiB.
 * AdaptiveChunkSizer's methods are synchronized, so parallel workers can share one instance.
 */
package com.zallaro.data.transfer

object ChunkedUploadPlanner {
    const val TELEGRAM_PART_SIZE_BYTES = 512L * 1024L
    const val BASE_MAX_PARTS = 4000
    const val EXTENDED_MAX_PARTS = 8000
    val maxBaseEncryptedObjectBytes: Long = TELEGRAM_PART_SIZE_BYTES * BASE_MAX_PARTS.toLong()
    val maxExtendedEncryptedObjectBytes: Long = TELEGRAM_PART_SIZE_BYTES * EXTENDED_MAX_PARTS.toLong()
    /**
     * Bytes added by encryption per object, subtracted when capping plaintext chunks.
     */
    private const val ENCRYPTED_FILE_OVERHEAD_BYTES = 33L
    private const val DEFAULT_TARGET_CHUNK_SIZE_BYTES = 32L * 1024L * 1024L
    private const val AUDIO_TARGET_CHUNK_SIZE_BYTES = 2L * 1024L * 1024L
    private const val VIDEO_PLAYBACK_CHUNK_SIZE_BYTES = 1L * 1024L * 1024L

    const val MIN_UPLOAD_CHUNK_SIZE_BYTES = 256L * 1024L
    private const val TINY_FILE_BYTES = 8L * 1024L * 1024L
    private const val MEDIUM_FILE_BYTES = 256L * 1024L * 1024L
    private const val LARGE_FILE_BYTES = 256L * 1024L * 1024L
    private const val HUGE_FILE_BYTES = 1024L * 1024L * 1024L
    private const val FAST_UPLOAD_CHUNK_SIZE_BYTES = 4L * 1024L * 1024L
    private const val MID_UPLOAD_CHUNK_SIZE_BYTES = 2L * 1024L * 1024L
    private const val GENERIC_UPLOAD_CHUNK_SIZE_BYTES = 8L * 1024L * 1024L
    private const val VIDEO_UPLOAD_CHUNK_SIZE_BYTES = 8L * 1024L * 1024L
    private const val MAX_UPLOAD_CHUNK_SIZE_BYTES = 8L * 1024L * 1024L

    @JvmOverloads
    fun chunkSizeFor(plaintextSize: Long, mimeType: String = ""): Long {
        // Media types get smaller chunks than the 32 MiB default: video 1 MiB, audio 2 MiB.
        val preferredChunkSize = when {
            mimeType.startsWith("video/") -> VIDEO_PLAYBACK_CHUNK_SIZE_BYTES
            mimeType.startsWith("audio/") -> AUDIO_TARGET_CHUNK_SIZE_BYTES
            else -> DEFAULT_TARGET_CHUNK_SIZE_BYTES
        }
        if (plaintextSize <= 0L) return preferredChunkSize

        val maxSafePlaintextChunk = maxBaseEncryptedObjectBytes - ENCRYPTED_FILE_OVERHEAD_BYTES
        return preferredChunkSize.coerceAtMost(maxSafePlaintextChunk)
    }

    @JvmOverloads
    fun estimatedChunkCount(plaintextSize: Long, mimeType: String = ""): Int {
        if (plaintextSize <= 0L) return 1
        val chunkSize = chunkSizeFor(plaintextSize, mimeType)
        // Ceiling division: a 5 MiB audio file with 2 MiB chunks gives (5 + 2 − 1) / 2 = 3 chunks.
        return ((plaintextSize + chunkSize - 1L) / chunkSize).toInt()
    }

    fun initialUploadChunkSizeFor(plaintextSize: Long, mimeType: String): Long {
        val preferredChunkSize = when {
            mimeType.startsWith("video/") -> VIDEO_UPLOAD_CHUNK_SIZE_BYTES
            mimeType.startsWith("audio/") -> MID_UPLOAD_CHUNK_SIZE_BYTES
            mimeType.startsWith("image/") -> FAST_UPLOAD_CHUNK_SIZE_BYTES
            else -> GENERIC_UPLOAD_CHUNK_SIZE_BYTES
        }
        return when {
            // A file no larger than the type's preferred size goes up as one chunk, e.g. a 3 MiB
            // image under the 4 MiB image size.
            plaintextSize in 1L..preferredChunkSize -> plaintextSize
            // Apart from video and audio, files up to 8 MiB also stay whole, so a 6 MiB image is
            // one chunk.
            plaintextSize in 1L..TINY_FILE_BYTES &&
                !mimeType.startsWith("video/") && !mimeType.startsWith("audio/") -> plaintextSize
            else -> preferredChunkSize.coerceAtMost(maxSafePlaintextChunk())
        }
    }

    fun estimatedUploadChunkCount(plaintextSize: Long, mimeType: String): Int {
        if (plaintextSize <= 0L) return 1
        val chunkSize = initialUploadChunkSizeFor(plaintextSize, mimeType)
        return ((plaintextSize + chunkSize - 1L) / chunkSize).toInt()
    }

    fun parallelUploadCountFor(
        plaintextSize: Long,
        mimeType: String,
        maxWorkers: Int = 12,
        stableNetwork: Boolean = true,
    ): Int {
        // Files of 1 byte to 8 MiB use one worker; zero or negative sizes reach the last branch
        // and get up to 4.
        if (plaintextSize in 1L..TINY_FILE_BYTES) return 1
        // The caller's limit is clamped to 1..12, so 2 GiB on an unstable network with maxWorkers
        // 10 gets 8.
        val boundedMaxWorkers = maxWorkers.coerceIn(1, 12)
        return when {
            plaintextSize >= HUGE_FILE_BYTES && stableNetwork -> minOf(12, boundedMaxWorkers)
            plaintextSize >= HUGE_FILE_BYTES -> minOf(8, boundedMaxWorkers)
            plaintextSize >= LARGE_FILE_BYTES -> minOf(8, boundedMaxWorkers)
            plaintextSize >= MEDIUM_FILE_BYTES -> minOf(6, boundedMaxWorkers)
            mimeType.startsWith("video/") || mimeType.startsWith("audio/") -> minOf(4, boundedMaxWorkers)
            else -> minOf(4, boundedMaxWorkers)
        }
    }

    fun parallelDownloadCountFor(
        plaintextSize: Long,
        maxWorkers: Int = 12,
        stableNetwork: Boolean = true,
    ): Int {
        // Downloads stay single-threaded up to 16 MiB, twice the upload threshold.
        if (plaintextSize in 1L..(TINY_FILE_BYTES * 2L)) return 1
        val boundedMaxWorkers = maxWorkers.coerceIn(1, 12)
        return when {
            plaintextSize >= HUGE_FILE_BYTES && stableNetwork -> minOf(12, boundedMaxWorkers)
            plaintextSize >= HUGE_FILE_BYTES -> minOf(8, boundedMaxWorkers)
            plaintextSize >= LARGE_FILE_BYTES -> minOf(6, boundedMaxWorkers)
            else -> minOf(4, boundedMaxWorkers)
        }
    }

    fun adaptiveChunkSizer(plaintextSize: Long, mimeType: String): AdaptiveChunkSizer {
        // This maximum bounds how far measured speed can grow the chunk; audio stays at 2 MiB.
        val maxChunkSize = when {
            mimeType.startsWith("video/") -> VIDEO_UPLOAD_CHUNK_SIZE_BYTES
            mimeType.startsWith("audio/") -> MID_UPLOAD_CHUNK_SIZE_BYTES
            else -> MAX_UPLOAD_CHUNK_SIZE_BYTES
        }
        return AdaptiveChunkSizer(
            initialSizeBytes = initialUploadChunkSizeFor(plaintextSize, mimeType),
            maxSizeBytes = maxChunkSize,
        )
    }

    private fun maxSafePlaintextChunk(): Long =
        maxBaseEncryptedObjectBytes - ENCRYPTED_FILE_OVERHEAD_BYTES

    private fun chunkSizeForSpeed(bytesPerSecond: Double): Long {
        val candidate = when {
            // At 6 MiB/s or more chunks reach 8 MiB, at 2 MiB/s 4 MiB, at 700 KiB/s 2 MiB, and
            // slower links drop to 256 KiB.
            bytesPerSecond >= 6.0 * 1024.0 * 1024.0 -> MAX_UPLOAD_CHUNK_SIZE_BYTES
            bytesPerSecond >= 2.0 * 1024.0 * 1024.0 -> FAST_UPLOAD_CHUNK_SIZE_BYTES
            bytesPerSecond >= 700.0 * 1024.0 -> MID_UPLOAD_CHUNK_SIZE_BYTES
            else -> MIN_UPLOAD_CHUNK_SIZE_BYTES
        }
        return candidate.coerceAtMost(maxSafePlaintextChunk())
    }

    class AdaptiveChunkSizer(
        initialSizeBytes: Long,
        private val maxSizeBytes: Long,
    ) {
        /**
         * Clamped into 256 KiB..max, the upper bound raised to 256 KiB if max is smaller; a
         * 100-byte start becomes 256 KiB.
         */
        private var currentSizeBytes = initialSizeBytes
            .coerceIn(MIN_UPLOAD_CHUNK_SIZE_BYTES, maxSizeBytes.coerceAtLeast(MIN_UPLOAD_CHUNK_SIZE_BYTES))
        private var speedEwmaBytesPerSecond = 0.0

        @Synchronized
        fun chunkSizeBytes(): Long = currentSizeBytes

        @Synchronized
        fun recordUpload(bytesUploaded: Long, elapsedMillis: Long) {
            // Empty or zero-time samples would give a zero or infinite rate, so they are ignored.
            if (bytesUploaded <= 0L || elapsedMillis <= 0L) return
            // For example, 1 MiB in 500 ms gives 2 MiB/s.
            val sampleBytesPerSecond = bytesUploaded.toDouble() * 1_000.0 / elapsedMillis.toDouble()
            // Exponentially weighted moving average of the observed upload speed
            speedEwmaBytesPerSecond = if (speedEwmaBytesPerSecond == 0.0) {
                // 0.0 means no sample yet, so the first sample seeds the average.
                sampleBytesPerSecond
            } else {
                // Averaging 4 MiB/s with a 1 MiB/s sample gives 2.6 + 0.35 = 2.95 MiB/s.
                speedEwmaBytesPerSecond * 0.65 + sampleBytesPerSecond * 0.35
            }
            // The size follows the averaged speed band, not the single sample, capped per type:
            // 2.95 MiB/s picks 4 MiB, which audio caps to 2 MiB.
            currentSizeBytes = chunkSizeForSpeed(speedEwmaBytesPerSecond).coerceAtMost(maxSizeBytes.coerceAtLeast(MIN_UPLOAD_CHUNK_SIZE_BYTES))
        }
    }
}
