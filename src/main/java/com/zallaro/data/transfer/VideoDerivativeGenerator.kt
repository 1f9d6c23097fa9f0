/*
 * Builds a JPEG preview thumbnail and a small MP4 playback copy for a video item, with the copy
 * written to a per-item folder under the app cache. generate rejects non-video MIME types, then
 * holds a single permit shared by every instance, so only one video is handled at a time.
 * generateLocked clears the item's folder, makes the thumbnail from the content resolver or from
 * decoded frames, and runs an FFmpeg transcode on a SAF read parameter. It returns null only when
 * both parts fail; otherwise the result holds whichever parts succeeded.
 */
package com.zallaro.data.transfer

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Size

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.max

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class VideoDerivativeGenerator(
    private val context: Context,
) {
    suspend fun generate(
        sourceUri: Uri,
        mimeType: String,
        itemId: String,
        sourceSizeBytes: Long,
    ): GeneratedVideoDerivatives? = withContext(Dispatchers.IO) {
        // Non-video types return null before waiting for the permit.
        if (!mimeType.startsWith("video/")) return@withContext null
        // Only one video is processed at a time.
        videoDerivativeSemaphore.withPermit {
            generateLocked(sourceUri, itemId, sourceSizeBytes)
        }
    }

    private suspend fun generateLocked(
        sourceUri: Uri,
        itemId: String,
        sourceSizeBytes: Long,
    ): GeneratedVideoDerivatives? {
        // If no SAF parameter can be obtained, input is null and the transcode is skipped, but a
        // thumbnail can still be produced.
        val input = runCatching { FFmpegKitConfig.getSafParameterForRead(context, sourceUri) }.getOrNull()
        // Deleting first keeps files from an earlier run for the same itemId out of this result.
        val outputDir = File(context.cacheDir, "video_derivatives/$itemId").apply {
            deleteRecursively()
            mkdirs()
        }
        val playbackProxy = File(outputDir, "playback_proxy.mp4")
        val previewThumbnail = buildAndroidThumbnail(sourceUri)
        val playbackReady = input?.let { buildPlaybackProxy(it, playbackProxy, sourceSizeBytes) } == true

        if (previewThumbnail == null && !playbackReady) return null

        return GeneratedVideoDerivatives(
            outputDir = outputDir,
            thumbnail = previewThumbnail,
            playbackVideo = playbackProxy.takeIf { playbackReady && it.exists() && it.length() > 0L },
        )
    }

    /**
     * Any exception, including one from compression, yields null instead of propagating.
     */
    private fun buildAndroidThumbnail(sourceUri: Uri): PreviewThumbnail? = runCatching {
        val bitmap = loadVideoThumbnail(sourceUri) ?: return null
        val bytes = ByteArrayOutputStream().use { output ->
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_JPEG_QUALITY, output)
            } finally {
                // The bitmap is recycled even if compression throws, since nothing uses it
                // afterwards.
                bitmap.recycle()
            }
            output.toByteArray()
        }
        // Output that is empty or larger than 320 KiB is discarded.
        if (bytes.isEmpty() || bytes.size > MAX_THUMBNAIL_BYTES) null else PreviewThumbnail("image/jpeg", bytes)
    }.getOrNull()

    private fun loadVideoThumbnail(sourceUri: Uri): Bitmap? {
        // On API 29 and later the resolver thumbnail is tried first; a failure or null falls
        // through to frame extraction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolverThumbnail = runCatching {
                context.contentResolver.loadThumbnail(
                    sourceUri,
                    Size(THUMBNAIL_MAX_EDGE, THUMBNAIL_MAX_EDGE),
                    null,
                )
            }.getOrNull()
            if (resolverThumbnail != null) return resolverThumbnail
        }

        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, sourceUri)
            // Candidate times are tried in order and the first one that decodes a frame wins; if
            // none decodes, there is no thumbnail.
            val frame = videoPreviewFrameTimesUs(retriever)
                .firstNotNullOfOrNull { timeUs -> retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
                ?: return null
            return frame.scaledToThumbnailBounds()
        } finally {
            retriever.release()
        }
    }

    /**
     * Without a positive duration a single time of 0.25 s is used. For a 10 s clip, durationUs is
     * 10,000,000, giving 1.2 s, 3.6 s, 6.0 s and 8.4 s. Clamping to durationUs minus one keeps
     * each time inside the clip, and distinct drops repeated times.
     */
    private fun videoPreviewFrameTimesUs(retriever: MediaMetadataRetriever): List<Long> {
        val durationMs = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
            ?: return listOf(VIDEO_THUMBNAIL_TIME_US)
        val durationUs = durationMs * 1_000L
        return VIDEO_POSTER_FRACTIONS
            .map { fraction -> (durationUs * fraction).toLong().coerceIn(0L, (durationUs - 1L).coerceAtLeast(0L)) }
            .distinct()
    }

    /**
     * Example: 1920x1080 gives scale 0.375 and a 720x405 result. The receiver is recycled when
     * scaled, so callers must use only the returned bitmap.
     */
    private fun Bitmap.scaledToThumbnailBounds(): Bitmap {
        val maxEdge = max(width, height)
        if (maxEdge <= THUMBNAIL_MAX_EDGE) return this
        val scale = THUMBNAIL_MAX_EDGE.toFloat() / maxEdge.toFloat()
        val targetWidth = (width * scale).toInt().coerceAtLeast(1)
        val targetHeight = (height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(this, targetWidth, targetHeight, true)
        recycle()
        return scaled
    }

    private suspend fun buildPlaybackProxy(
        input: String,
        output: File,
        sourceSizeBytes: Long,
    ): Boolean {
        // Sources over 500 MiB get only the first five minutes at 240 lines with 64k audio; others
        // are fully converted at 360 lines with 96k. The trailing "?" on the audio map lets silent
        // videos succeed, and scale=-2 keeps the aspect ratio with an even width.
        val compactPreview = sourceSizeBytes > FULL_PLAYBACK_PROXY_SOURCE_LIMIT_BYTES
        val duration = if (compactPreview) "-t $LARGE_PLAYBACK_PROXY_DURATION_SECONDS " else ""
        val videoHeight = if (compactPreview) 240 else 360
        val audioBitrate = if (compactPreview) "64k" else "96k"
        return execute(
            command = "-y -i ${quote(input)} -map 0:v:0 -map 0:a:0? $duration-vf scale=-2:$videoHeight " +
                "-r 24 -c:v mpeg4 -q:v 8 -c:a aac -b:a $audioBitrate -movflags +faststart ${quote(output.absolutePath)}",
            timeoutMillis = PLAYBACK_PROXY_TIMEOUT_MS,
        )
    }

    private suspend fun execute(
        command: String,
        timeoutMillis: Long,
    ): Boolean {
        // The FFmpeg callback completes this deferred with whether the return code is success.
        val callbackResult = CompletableDeferred<Boolean>()
        val session = FFmpegKit.executeAsync(command) { executedSession ->
            callbackResult.complete(ReturnCode.isSuccess(executedSession.returnCode))
        }
        return try {
            val success = withTimeoutOrNull(timeoutMillis) { callbackResult.await() }
            // Null means the 20-minute limit passed, so the session is cancelled and false is
            // returned.
            if (success == null) {
                session.cancel()
                false
            } else {
                success
            }
        } finally {
            // This also cancels FFmpeg when the waiting coroutine is itself cancelled before the
            // callback arrives.
            if (!callbackResult.isCompleted) session.cancel()
        }
    }

    // Single-quotes the value for the FFmpeg command line.
    private fun quote(value: String): String = "'${value.replace("'", "'\\''")}'"

    private companion object {
        /**
         * Kept in the companion so the one permit is shared by all generators.
         */
        val videoDerivativeSemaphore = Semaphore(1)
        const val THUMBNAIL_MAX_EDGE = 720
        const val THUMBNAIL_JPEG_QUALITY = 78
        const val MAX_THUMBNAIL_BYTES = 320 * 1024
        const val VIDEO_THUMBNAIL_TIME_US = 250_000L
        const val FULL_PLAYBACK_PROXY_SOURCE_LIMIT_BYTES = 500L * 1024L * 1024L
        const val LARGE_PLAYBACK_PROXY_DURATION_SECONDS = 5 * 60
        const val PLAYBACK_PROXY_TIMEOUT_MS = 20 * 60 * 1_000L
        val VIDEO_POSTER_FRACTIONS = listOf(0.12f, 0.36f, 0.60f, 0.84f)
    }
}
