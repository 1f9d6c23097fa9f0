package com.zallaro.data.transfer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.MetadataEncryptor
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.telegram.TelegramRepository
import com.zallaro.domain.models.DriveFileMetadata
import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveItem
import com.zallaro.domain.models.DriveItemStatus
import com.zallaro.util.Base64Codec
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class TransferRepository(
    internal val context: Context,
    internal val vaultRepository: VaultRepository,
    internal val telegramRepository: TelegramRepository
) {
    private var remoteMasterIndexRemoteId: String? = null

    private fun encryptedMasterIndexJson(sources: List<RemoteManifestSource>): String {
        val manifests = JSONArray().apply {
            dedupeManifestSources(sources).forEach { source ->
                put(
                    JSONObject()
                        .put("remote_id", source.remote.remoteId)
                        .put("created_at_millis", source.remote.createdAtMillis)
                        .put("encrypted_manifest_json", source.remote.encryptedManifestJson)
                )
            }
        }
        val index = JSONObject()
            .put("version", 1)
            .put("updated_at_millis", System.currentTimeMillis())
            .put("manifests", manifests)
            .toString()
        val encrypted = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
            .encrypt(index.toByteArray(Charsets.UTF_8), MASTER_INDEX_AD)
        return JSONObject()
            .put("format", "telenav-encrypted-master-index")
            .put("version", 1)
            .put("updated_at_millis", System.currentTimeMillis())
            .put(
                "payload",
                JSONObject()
                    .put("version", encrypted.version)
                    .put("nonce", Base64Codec.encode(encrypted.nonce))
                    .put("ciphertext", Base64Codec.encode(encrypted.ciphertext))
            )
            .toString()
    }

    private fun mergeManifestSources(
        existingSources: List<RemoteManifestSource>,
        incomingSources: List<RemoteManifestSource>
    ): List<RemoteManifestSource> {
        return dedupeManifestSources(existingSources + incomingSources)
    }

    private fun dedupeManifestSources(sources: List<RemoteManifestSource>): List<RemoteManifestSource> {
        return sources
            .sortedBy { it.remote.createdAtMillis }
            .associateBy { it.manifest.record.id }
            .values
            .sortedByDescending { it.remote.createdAtMillis }
    }

    internal suspend fun disableRemoteMasterIndex() {
        remoteMasterIndexRemoteId?.let { remoteId ->
            runCatching {
                telegramRepository.deleteEncryptedObjects(listOf(remoteId))
            }
        }
        remoteMasterIndexRemoteId = null
    }

    internal fun manifestToDriveItem(
        manifest: RemoteDriveManifest,
        metadataEncryptor: MetadataEncryptor
    ): DriveItem? {
        return runCatching {
            val record = manifest.record
            val metadata = metadataEncryptor.decrypt(record.encryptedMetadataPayload())
            DriveItem(
                id = record.id,
                metadata = metadata,
                encryptedSize = record.encryptedSize,
                status = record.status,
                telegramBlobRemoteId = record.telegramBlobRemoteId,
                telegramManifestRemoteId = record.telegramManifestRemoteId,
                chunkCount = record.chunkCount
            )
        }.getOrNull()
    }

    private fun DriveItem.toCacheJson(keepThumbnail: Boolean): JSONObject {
        val metadataForCache = if (keepThumbnail) metadata else metadata.copy(
            previewMimeType = "",
            previewBytesBase64 = ""
        )
        return JSONObject()
            .put("", id)
            .put("metadata", metadataForCache.toCacheJson())
            .put("encrypted_size", encryptedSize)
            .put("status", status.name)
            .put("telegram_blob_remote_id", telegramBlobRemoteId)
            .put("telegram_manifest_remote_id", telegramManifestRemoteId)
            .put("chunk_count", chunkCount)
    }

    private fun DriveFileMetadata.toCacheJson(): JSONObject {
        return JSONObject()
            .put("original_filename", originalFilename)
            .put("mime_type", mimeType)
            .put("original_size", originalSize)
            .put("created_at_millis", createdAtMillis)
            .put("modified_at_millis", modifiedAtMillis)
            .put("content_sha256_hex", contentSha256Hex)
            .put("folder_id", folderId)
            .put("preview_mime_type", previewMimeType)
            .put("preview_bytes_base64", previewBytesBase64)
    }

    private fun JSONObject.toCachedDriveItem(): DriveItem? {
        val metadata = optJSONObject("metadata")?.toCachedMetadata() ?: return null
        val status = runCatching {
            enumValueOf<DriveItemStatus>(optString("status", DriveItemStatus.Uploaded.name))
        }.getOrDefault(DriveItemStatus.Uploaded)
        return DriveItem(
            id = optString("").takeIf { it.isNotBlank() } ?: return null,
            metadata = metadata,
            encryptedSize = optLong("encrypted_size", 0L),
            status = status,
            telegramBlobRemoteId = optString("telegram_blob_remote_id").takeIf { it.isNotBlank() },
            telegramManifestRemoteId = optString("telegram_manifest_remote_id").takeIf { it.isNotBlank() },
            chunkCount = optInt("chunk_count", 1).coerceAtLeast(1)
        )
    }

    private fun JSONObject.toCachedMetadata(): DriveFileMetadata {
        return DriveFileMetadata(
            originalFilename = optString("original_filename", "file"),
            mimeType = optString("mime_type", "application/octet-stream"),
            originalSize = optLong("original_size", 0L),
            createdAtMillis = optLong("created_at_millis", 0L),
            modifiedAtMillis = optLong("modified_at_millis", 0L),
            contentSha256Hex = optString("content_sha256_hex"),
            folderId = optString("folder_id", "telegram:saved_messages"),
            previewMimeType = optString("preview_mime_type"),
            previewBytesBase64 = optString("preview_bytes_base64")
        )
    }

    internal fun folderIdForName(name: String, existing: List<DriveFolder>): String {
        val base = name.lowercase(Locale.US)
            .replace(Regex(""), "-")
            .trim(*charArrayOf())
            .ifBlank { "folder" }
        val existingIds = existing.mapTo(mutableSetOf()) { it.id }
        var candidate = "folder:$base"
        var suffix = 2
        while (candidate in existingIds) {
            candidate = "folder:$base-$suffix"
            suffix += 1
        }
        return candidate
    }

    internal fun folderNameForId(folderId: String): String {
        if (folderId == "telegram:saved_messages") return "Saved Messages"
        return folderId.removePrefix("folder:")
            .replace('-', ' ')
            .split(*charArrayOf())
            .filter { it.isNotBlank() }
            .joinToString(" ") { word ->
                word.replaceFirstChar { first ->
                    if (first.isLowerCase()) first.titlecase(Locale.US) else first.toString()
                }
            }
            .ifBlank { "Folder" }
    }

    internal fun readPickedDocumentMetadata(uri: Uri): PickedDocumentMetadata {
        val resolver = context.contentResolver
        var displayNameFromQuery: String? = null
        var sizeFromQuery: Long = -1
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) {
                        displayNameFromQuery = cursor.getString(nameIndex)
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        sizeFromQuery = cursor.getLong(sizeIndex)
                    }
                }
            }
        val documentMetadata = readDocumentMetadata(context, uri)
        if (sizeFromQuery < 0) {
            sizeFromQuery = documentMetadata?.sizeBytes ?: -1
        }
        val modifiedFromDocumentsContract = documentMetadata?.modifiedAtMillis ?: 0L
        return PickedDocumentMetadata(
            filename = displayNameFromQuery?.takeIf { it.isNotBlank() } ?: "selected-file",
            mimeType = resolver.getType(uri) ?: "application/octet-stream",
            size = sizeFromQuery,
            modifiedAtMillis = modifiedFromDocumentsContract
        )
    }

    internal fun buildPreviewThumbnail(uri: Uri, mimeType: String): PreviewThumbnail? {
        return runCatching {
            val rawBitmap = when {
                mimeType.startsWith("image/") -> decodeImageThumbnail(uri)
                mimeType.startsWith("video/") -> extractVideoPreviewBitmap(uri)
                else -> return@runCatching null
            }
            val bitmap = rawBitmap.scaledToThumbnailBounds()
            val output = ByteArrayOutputStream()
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 78, output)
            } finally {
                if (bitmap !== rawBitmap) bitmap.recycle()
                rawBitmap.recycle()
            }
            val bytes = output.toByteArray()
            // Thumbnails larger than 320 KiB are dropped.
            if (bytes.isEmpty() || bytes.size > 327680) {
                null
            } else {
                PreviewThumbnail(mimeType = "image/jpeg", bytes = bytes)
            }
        }.getOrNull()
    }

    internal fun shouldBuildPreviewArtifacts(metadata: PickedDocumentMetadata): Boolean {
        // Previews are only built for image/video sources of at most 512 MiB.
        return metadata.size > 0 &&
            metadata.size <= 536870912L &&
            (metadata.mimeType.startsWith("image/") || metadata.mimeType.startsWith("video/"))
    }

    companion object {
        private val MASTER_INDEX_AD = ByteArray(0)
    }
}
