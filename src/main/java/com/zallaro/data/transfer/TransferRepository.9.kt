package com.zallaro.data.transfer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.zallaro.data.crypto.models.EncryptedPayload
import com.zallaro.data.streaming.StreamingChunk
import com.zallaro.data.streaming.StreamingMediaKind
import com.zallaro.data.streaming.StreamingMediaSession
import com.zallaro.data.telegram.TelegramRemoteManifest
import com.zallaro.data.telegram.TelegramUploadResult
import com.zallaro.data.transfer.upload.ChunkWorker
import com.zallaro.domain.models.DriveItemStatus
import com.zallaro.domain.models.EncryptedDriveRecord
import com.zallaro.util.Base64Codec
import java.io.File
import java.security.SecureRandom
import javax.crypto.SecretKey
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Upload chunk handling, local cache housekeeping, thumbnail and preview decoding,
// and parsing of the remote manifest and playback proxy.
class TransferRepository(
    private val context: Context,
    private val chunkWorker: ChunkWorker,
    private val secureRandom: SecureRandom,
) {

    private suspend fun uploadChunkWithRetry(
        itemId: String,
        chunkFile: File,
        partIndex: Int,
        totalParts: Int?,
        onProgress: (Long, Long) -> Unit,
    ): TelegramUploadResult =
        chunkWorker.upload(itemId, chunkFile, partIndex, totalParts, onProgress)

    private suspend fun encryptAndUploadDerivativeFile(
        itemId: String,
        sourceFile: File,
        mimeType: String,
        secretKey: SecretKey,
    ): EncryptedPreviewDerivative = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, with the item id used as the derivative record id.
        encryptDerivativeFile(
            sourceFile = sourceFile,
            derivativeRecordId = itemId,
            mimeType = mimeType,
            rootKey = secretKey,
        )
    }

    private fun decodeImageThumbnail(uri: Uri): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        // A failed bounds decode leaves the size at zero or below, so the image is treated as
        // unreadable.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sampleSize = 1
        // Doubles the sample size until both edges fit within ThumbnailMaxEdgePx, so it stays a
        // power of two. A 4000x3000 image stops at 8 and decodes near 500x375.
        while (bounds.outWidth / sampleSize > ThumbnailMaxEdgePx || bounds.outHeight / sampleSize > ThumbnailMaxEdgePx) {
            sampleSize *= 2
        }

        // The bounds pass consumed the first stream, so a second one is opened for the real
        // decode.
        return resolver.openInputStream(uri)?.use { input ->
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            BitmapFactory.decodeStream(input, null, options)
        }
    }

    private fun extractVideoPreviewBitmap(uri: Uri): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            // Every candidate time is decoded. The first frame found is kept and the rest are
            // recycled.
            videoPreviewFrameTimesUs(retriever)
                .mapNotNull { timeUs -> retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
                .let { frames -> frames.firstOrNull()?.also { frames.drop(1).forEach { it.recycle() } } }
        } finally {
            // Runs even when setDataSource or frame extraction throws.
            retriever.release()
        }
    }

    private fun videoPreviewFrameTimesUs(retriever: MediaMetadataRetriever): List<Long> {
        // Without a usable duration, a single frame at 0.25 seconds is tried.
        val durationMs = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.takeIf { it > 0 }
            ?: return listOf(250_000L)

        val durationUs = durationMs * 1_000L
        // With 10,000 ms this picks 1.5, 3.5, 5.5 and 7.5 seconds. Times are clamped below the
        // duration, and distinct drops repeats on very short clips.
        return VideoPosterFractions
            .map { fraction -> (durationUs * fraction).toLong().coerceIn(0L, (durationUs - 1L).coerceAtLeast(0L)) }
            .distinct()
    }

    private fun scaledToThumbnailBounds(source: Bitmap): Bitmap {
        val longestEdge = maxOf(source.width, source.height)
        // Returns the same instance when it already fits, not a copy.
        if (longestEdge <= ThumbnailMaxEdgePx) return source

        val scale = ThumbnailMaxEdgePx.toFloat() / longestEdge.toFloat()
        // Rounding can give zero on very thin images, so each edge is kept at least 1. 1440x1080
        // scales to 720x540.
        val scaledWidth = (source.width * scale).roundToInt().coerceAtLeast(1)
        val scaledHeight = (source.height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true)
    }

    private fun encryptedUploadDir(id: String): File =
        File(context.cacheDir, "telegram_upload_chunks/$id")

    /**
     * A fresh random 12-byte nonce on every call.
     */
    private fun randomUploadChunkNonce(): ByteArray =
        ByteArray(12).also { secureRandom.nextBytes(it) }

    private fun imageHdCacheDir(id: String): File =
        File(context.cacheDir, "image_hd_cache/$id")

    /**
     * Refreshing the modification time keeps a used file from being pruned by age or as the
     * oldest.
     */
    private fun touchCacheFile(file: File) {
        runCatching { file.setLastModified(System.currentTimeMillis()) }
    }

    private fun pruneImageHdCache() {
        val root = File(context.cacheDir, "image_hd_cache")
        if (!root.exists()) return
        val now = System.currentTimeMillis()
        val files = root.walkTopDown()
            .filter { it.isFile }
            .toList()
        files
            .filter { now - it.lastModified() > ImageHdCacheRetentionMillis }
            .forEach { it.delete() }

        // After the age pass, the oldest files by modification time are deleted until the total is
        // at most ImageHdCacheMaxBytes. A failed delete leaves the total unchanged, and the loop
        // ends when the list runs out.
        val remaining = root.walkTopDown()
            .filter { it.isFile }
            .sortedBy { it.lastModified() }
            .toMutableList()
        var totalBytes = remaining.sumOf { it.length().coerceAtLeast(0L) }
        while (totalBytes > ImageHdCacheMaxBytes && remaining.isNotEmpty()) {
            val oldest = remaining.removeAt(0)
            val length = oldest.length().coerceAtLeast(0L)
            if (oldest.delete()) totalBytes -= length
        }
        // Empty subdirectories are removed bottom-up, while the root itself is kept.
        root.walkBottomUp()
            .filter { it.isDirectory && it != root && it.listFiles().isNullOrEmpty() }
            .forEach { it.delete() }
    }

    private fun estimatedEncryptedBytes(plaintextSize: Long, chunkCount: Int): Long =
        if (plaintextSize <= 0L) {
            0L
        } else {
            // Adds 33 bytes per chunk and counts at least one chunk. 10,000,000 bytes in 3 chunks
            // gives 10,000,099.
            plaintextSize + chunkCount.coerceAtLeast(1) * 33L
        }

    private fun parseRemoteManifest(remoteManifest: TelegramRemoteManifest): RemoteDriveManifest? = runCatching {
        val root = JSONObject(remoteManifest.encryptedManifestJson)
        // This return sits inside the inline runCatching block and leaves the whole function with
        // null. Any missing required key also yields null.
        if (root.optString("format") != "telenav-encrypted-manifest") return null
        val metadata = root.getJSONObject("metadata")
        val blob = root.getJSONObject("blob")
        val chunksJson = blob.getJSONArray("chunks")
        // Chunks are sorted by index, so their order in the JSON does not matter.
        val chunks = buildList {
            for (i in 0 until chunksJson.length()) {
                val chunk = chunksJson.getJSONObject(i)
                add(
                    RemoteManifestChunk(
                        index = chunk.getInt("index"),
                        remoteId = chunk.getString("remote_id"),
                        encryptedSize = chunk.getLong("encrypted_size"),
                        encryptedSha256Hex = chunk.getString("encrypted_sha256"),
                    )
                )
            }
        }.sortedBy { it.index }
        // A stored time that is missing or not positive falls back to the remote message's time.
        val createdAtMillis = root.optLong("created_at_millis", remoteManifest.createdAtMillis)
            .takeIf { it > 0L }
            ?: remoteManifest.createdAtMillis
        val record = EncryptedDriveRecord(
            recordId = root.getString("drive_item_id"),
            encryptedMetadataNonceBase64 = metadata.getString("nonce"),
            encryptedMetadataCiphertextBase64 = metadata.getString("ciphertext"),
            encryptedBlobSizeBytes = blob.optLong("encrypted_size", chunks.sumOf { it.encryptedSize }),
            status = DriveItemStatus.Uploaded,
            telegramFileId = chunks.firstOrNull()?.remoteId,
            telegramMessageId = remoteManifest.remoteId,
            telegramFileIds = chunks.map { it.remoteId },
            blobChunkCount = blob.optInt("chunk_count", chunks.size),
            createdAtMillis = createdAtMillis,
        )
        RemoteDriveManifest(
            record = record,
            chunks = chunks,
            playbackProxy = parsePlaybackProxy(root.optJSONObject("derivatives")),
        )
    }.getOrNull()

    /**
     * A chunk entry with a missing key throws here. The caller's runCatching then drops the whole
     * manifest, not only the proxy.
     */
    private fun parsePlaybackProxy(derivatives: JSONObject?): RemoteDerivative? {
        val proxy = derivatives?.optJSONObject("playback_proxy") ?: return null
        val chunksJson = proxy.optJSONArray("chunks") ?: return null
        val chunks = buildList {
            for (i in 0 until chunksJson.length()) {
                val chunk = chunksJson.getJSONObject(i)
                add(
                    RemoteManifestChunk(
                        index = chunk.getInt("index"),
                        remoteId = chunk.getString("remote_id"),
                        encryptedSize = chunk.getLong("encrypted_size"),
                        encryptedSha256Hex = chunk.getString("encrypted_sha256"),
                    )
                )
            }
        }.sortedBy { it.index }
        // An absent proxy, absent chunk array or empty chunk array all mean there is no playback
        // proxy.
        if (chunks.isEmpty()) return null
        val mimeType = proxy.optString("mime_type", "video/mp4")
        val plaintextBytes = proxy.optLong("plaintext_size", chunks.sumOf { it.plaintextSizeFromEncrypted() })
        val encryptedBytes = proxy.optLong("encrypted_size", chunks.sumOf { it.encryptedSize })
        return RemoteDerivative(
            mimeType = mimeType,
            plaintextBytes = plaintextBytes,
            encryptedBytes = encryptedBytes,
            chunks = chunks,
        )
    }

    private fun streamingSessionFor(
        recordId: String,
        kind: StreamingMediaKind,
        mimeType: String,
        displayName: String,
        totalPlaintextBytes: Long,
        chunks: List<RemoteManifestChunk>,
        secretKey: SecretKey,
    ): StreamingMediaSession {
        // Throws IllegalArgumentException when there are no chunks to map.
        require(chunks.isNotEmpty()) { "Telegram manifest has no encrypted media chunks." }
        var offset = 0L
        val manifestPlaintextBytes = chunks.sumOf { it.plaintextSizeFromEncrypted() }
        // A caller total of zero or less falls back to the sum implied by the manifest chunks.
        val totalBytes = totalPlaintextBytes.takeIf { it > 0L } ?: manifestPlaintextBytes
        // Offsets run back to back from 0. Each size is clipped to the bytes still left, so total
        // 2,500 over three 1,000-byte chunks maps to 1,000, 1,000 and 500 at offsets 0, 1,000 and
        // 2,000. Once nothing is left, a chunk keeps its own size.
        val mapped = chunks.sortedBy { it.index }.map { chunk ->
            val remaining = (totalBytes - offset).coerceAtLeast(0L)
            val chunkBytes = chunk.plaintextSizeFromEncrypted().let { if (remaining > 0L) minOf(it, remaining) else it }
            StreamingChunk(
                index = chunk.index,
                telegramFileId = chunk.remoteId,
                encryptedBytes = chunk.encryptedSize,
                encryptedSha256Hex = chunk.encryptedSha256Hex,
                plaintextOffsetStart = offset,
                plaintextSizeBytes = chunkBytes,
            ).also { offset += chunkBytes }
        }
        return StreamingMediaSession(
            recordId = recordId,
            kind = kind,
            mimeType = mimeType,
            displayName = displayName,
            plaintextBytes = totalBytes,
            chunks = mapped,
            rootKey = secretKey,
        )
    }

    private fun encryptedMetadataPayload(record: EncryptedDriveRecord): EncryptedPayload =
        EncryptedPayload(
            formatVersion = 1,
            nonce = Base64Codec.decode(record.encryptedMetadataNonceBase64),
            ciphertext = Base64Codec.decode(record.encryptedMetadataCiphertextBase64),
        )

    companion object {
        // Twelve hours.
        private const val ImageHdCacheRetentionMillis: Long = 12L * 60L * 60L * 1000L
        // 256 MiB.
        private const val ImageHdCacheMaxBytes: Long = 256L * 1024L * 1024L
        // Limit on the longest thumbnail edge, in pixels.
        private const val ThumbnailMaxEdgePx = 720

        private val VideoPosterFractions = listOf(0.15f, 0.35f, 0.55f, 0.75f)
    }
}
