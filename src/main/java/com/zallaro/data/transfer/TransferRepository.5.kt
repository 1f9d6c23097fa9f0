package com.zallaro.data.transfer

import android.content.Context
import android.net.Uri
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.streaming.StreamingChunkStore
import com.zallaro.data.streaming.StreamingMediaKind
import com.zallaro.domain.models.DriveFileMetadata
import java.io.BufferedOutputStream
import java.io.File
import javax.crypto.SecretKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TransferRepository(
    private val context: Context,
    private val vaultRepository: VaultRepository,
    private val streamingChunkStore: StreamingChunkStore,
    private val backgroundScope: CoroutineScope,
    private val localOriginalRegistry: LocalOriginalRegistry,
) {
    companion object

    /**
     * Resolves a preview in this order: a verified local original, then streaming for audio/video,
     * then a cached decrypted file, then a fresh decryption.
     */
    private suspend fun preparePreviewFileLocked(recordId: String, allowLocalOriginal: Boolean): TransferPreview {
        val manifest = loadManifestForRecord(recordId).getOrThrow()
        val secretKey = vaultRepository.requireVaultSecretKey()
        val metadata = decryptMetadata(manifest, secretKey)
        val thumbnailMimeType = metadata.previewMimeType
        val thumbnailBytesBase64 = metadata.previewBytesBase64
        val isImagePreview = metadata.mimeType.startsWith("image/")
        // Images go to the HD image cache, which is pruned after use. Other types go under
        // previews/ and are not pruned here.
        val previewDir = if (isImagePreview) {
            imageHdCacheDir(manifest.record.id)
        } else {
            File(context.cacheDir, "previews/${manifest.record.id}")
        }.apply { mkdirs() }
        val previewFile = File(previewDir, safeFileName(metadata.originalFilename))
        // A Miss or Stale lookup returns null and falls through to the cloud copy.
        if (allowLocalOriginal) {
            localOriginalPreview(
                manifest = manifest,
                metadata = metadata,
                previewFile = previewFile,
                thumbnailMimeType = thumbnailMimeType,
                thumbnailBytesBase64 = thumbnailBytesBase64,
            )?.let { return it }
        }

        // Audio and video are never decrypted to disk here. They play from chunk streaming
        // sessions, and previewFile is returned without being written.
        if (metadata.mimeType.startsWith("video/") || metadata.mimeType.startsWith("audio/")) {
            return prepareStreamingPreview(
                manifest,
                metadata,
                secretKey,
                previewFile,
                thumbnailMimeType,
                thumbnailBytesBase64,
            )
        }

        val downloadDir = File(context.cacheDir, "telegram_preview_downloads/${manifest.record.id}")
        // A cached file is reused only if it is non-empty and matches the recorded size. When
        // originalSize is 0 or negative, any non-empty file counts as complete.
        if (
            previewFile.exists() &&
            previewFile.length() > 0 &&
            (metadata.originalSize <= 0 || previewFile.length() == metadata.originalSize)
        ) {
            // The entry is touched before pruning so its timestamp is current when the cache is
            // trimmed.
            if (isImagePreview) {
                touchCacheFile(previewFile)
                pruneImageHdCache()
            }
            return TransferPreview(
                recordId = manifest.record.id,
                localFile = previewFile,
                mimeType = metadata.mimeType.ifBlank { "application/octet-stream" },
                originalFilename = metadata.originalFilename,
                thumbnailMimeType = thumbnailMimeType,
                thumbnailBytesBase64 = thumbnailBytesBase64,
            )
        }

        // Decrypt into a ".part" file first so an interrupted download never looks like a finished cache entry.
        val partialPreviewFile = File(previewDir, "${safeFileName(metadata.originalFilename)}.part")
        // Clears any leftover partial file from an earlier interrupted attempt.
        partialPreviewFile.delete()
        try {
            BufferedOutputStream(partialPreviewFile.outputStream()).use { destination ->
                decryptManifestToOutput(
                    manifest,
                    metadata,
                    secretKey,
                    destination,
                    downloadDir,
                )
            }
        } catch (cause: Throwable) {
            // Any failure removes the partial file and is rethrown, so no half-written output
            // lingers.
            partialPreviewFile.delete()
            throw cause
        }
        if (previewFile.exists()) {
            previewFile.delete()
        }
        // The old file is deleted first so the rename can replace it, and the cache entry only
        // appears once a complete decrypt has been renamed into place.
        if (!partialPreviewFile.renameTo(previewFile)) {
            error("Could not finalize the preview cache file.")
        }
        if (isImagePreview) {
            touchCacheFile(previewFile)
            pruneImageHdCache()
        }
        return TransferPreview(
            recordId = manifest.record.id,
            localFile = previewFile,
            mimeType = metadata.mimeType.ifBlank { "application/octet-stream" },
            originalFilename = metadata.originalFilename,
            thumbnailMimeType = thumbnailMimeType,
            thumbnailBytesBase64 = thumbnailBytesBase64,
        )
    }

    private fun prepareStreamingPreview(
        manifest: RemoteDriveManifest,
        metadata: DriveFileMetadata,
        secretKey: SecretKey,
        previewFile: File,
        thumbnailMimeType: String?,
        thumbnailBytesBase64: String?,
    ): TransferPreview {
        val original = streamingSessionFor(
            recordId = manifest.record.id,
            kind = StreamingMediaKind.Original,
            mimeType = metadata.mimeType.ifBlank { "application/octet-stream" },
            displayName = metadata.originalFilename,
            totalPlaintextBytes = metadata.originalSize,
            chunks = manifest.chunks,
            secretKey = secretKey,
        ).also {
            streamingChunkStore.register(it)
            streamingChunkStore.prefetchPlaybackStart(it, 1, 1)
        }
        // The proxy gets its own session id with a "-proxy" suffix so it registers separately from
        // the original.
        val proxy = manifest.playbackProxy?.let { proxy ->
            streamingSessionFor(
                recordId = "${manifest.record.id}-proxy",
                kind = StreamingMediaKind.Proxy,
                mimeType = proxy.mimeType,
                displayName = "${metadata.originalFilename} preview",
                totalPlaintextBytes = proxy.plaintextSize,
                chunks = proxy.chunks,
                secretKey = secretKey,
            ).also {
                streamingChunkStore.register(it)
                streamingChunkStore.prefetchPlaybackStart(it, 1, 1)
            }
        }
        return TransferPreview(
            recordId = manifest.record.id,
            localFile = previewFile,
            mimeType = metadata.mimeType.ifBlank { "application/octet-stream" },
            originalFilename = metadata.originalFilename,
            thumbnailMimeType = thumbnailMimeType,
            thumbnailBytesBase64 = thumbnailBytesBase64,
            originalSize = metadata.originalSize,
            playbackUri = original.uri,
            proxyPlaybackUri = proxy?.uri,
            playbackSource = TransferPlaybackSource.CloudEncrypted,
        )
    }

    private fun localOriginalPreview(
        manifest: RemoteDriveManifest,
        metadata: DriveFileMetadata,
        previewFile: File,
        thumbnailMimeType: String?,
        thumbnailBytesBase64: String?,
    ): TransferPreview? {
        // Miss and Stale behave the same and differ only in the telemetry stage and detail
        // recorded.
        when (val lookup = localOriginalRegistry.findVerified(manifest.record.id, metadata)) {
            is LocalOriginalLookup.Hit -> {
                TransferBenchmarkTelemetry.mark(
                    context = context,
                    stage = TransferBenchmarkStage.LocalOriginalHit,
                    bytesCompleted = metadata.originalSize,
                    detail = "mime=${metadata.mimeType.ifBlank { "application/octet-stream" }}",
                )
                // Hash checking runs in the background after the preview is returned. A changed
                // local file is still served this time, and only later lookups see it marked
                // stale.
                scheduleLocalOriginalHashVerification(lookup.record, lookup.uri)
                return TransferPreview(
                    recordId = manifest.record.id,
                    localFile = previewFile,
                    mimeType = metadata.mimeType.ifBlank { "application/octet-stream" },
                    originalFilename = metadata.originalFilename,
                    thumbnailMimeType = thumbnailMimeType,
                    thumbnailBytesBase64 = thumbnailBytesBase64,
                    originalSize = metadata.originalSize,
                    playbackUri = lookup.uri,
                    proxyPlaybackUri = null,
                    playbackSource = TransferPlaybackSource.LocalOriginal,
                )
            }
            LocalOriginalLookup.Miss -> {
                TransferBenchmarkTelemetry.mark(
                    context = context,
                    stage = TransferBenchmarkStage.LocalOriginalMiss,
                    bytesCompleted = metadata.originalSize,
                    detail = "mime=${metadata.mimeType.ifBlank { "application/octet-stream" }}",
                )
                return null
            }
            is LocalOriginalLookup.Stale -> {
                TransferBenchmarkTelemetry.mark(
                    context = context,
                    stage = TransferBenchmarkStage.LocalOriginalStale,
                    bytesCompleted = metadata.originalSize,
                    detail = "reason=${lookup.reason} mime=${metadata.mimeType.ifBlank { "application/octet-stream" }}",
                )
                return null
            }
        }
    }

    private fun scheduleLocalOriginalHashVerification(
        record: LocalOriginalRecord,
        uri: Uri,
    ) {
        // With no stored hash there is nothing to compare, so the record is left unchanged.
        if (record.contentSha256Hex.isBlank()) return
        // Fresh means verified less than 24 * 60 * 60_000 = 86,400,000 ms (one day) ago. A
        // verifiedAtMillis of 0 counts as never verified, so the check always runs.
        val verificationIsFresh = record.verifiedAtMillis > 0 &&
            System.currentTimeMillis() - record.verifiedAtMillis < 24 * 60 * 60_000L
        if (verificationIsFresh) return
        backgroundScope.launch {
            // Any failure to read or hash the URI marks the record stale, the same as a mismatch.
            val actualHash = runCatching { hashContentUri(uri) }.getOrNull()
            if (actualHash == null) {
                localOriginalRegistry.markStale(record.driveItemId)
                return@launch
            }
            if (constantTimeEquals(actualHash, record.contentSha256Hex)) {
                localOriginalRegistry.markVerified(record.driveItemId)
            } else {
                localOriginalRegistry.markStale(record.driveItemId)
                TransferBenchmarkTelemetry.mark(
                    context = context,
                    stage = TransferBenchmarkStage.LocalOriginalHashMismatch,
                    bytesCompleted = record.sizeBytes,
                    detail = "mime=${record.mimeType.ifBlank { "application/octet-stream" }}",
                )
            }
        }
    }

}
