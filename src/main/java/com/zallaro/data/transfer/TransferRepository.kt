/*
 * Encrypts picked files into chunks stored in Telegram, describes each upload with an encrypted
 * manifest message, and reads those manifests back to list, export, preview or stream the files.
 * Listings come from a pinned encrypted master index when it can be read, and otherwise from the
 * manifest messages themselves. TransferRepository keeps manifest caches keyed by record id, a
 * vault-encrypted drive index and folder list in secure storage, and a queue of finished uploads
 * that a debounced background job writes into the next master index. EncryptAndUploadJob takes one
 * upload from document metadata through the chunk pipeline, optional preview artifacts and the
 * manifest upload, then updates those caches and the queue. Downloads fetch chunks in parallel
 * batches, write them in index order and check the whole-file SHA-256, while the top-level
 * functions turn byte counts into weighted progress snapshots.
 */
package com.zallaro.data.transfer

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.FileEncryptor
import com.zallaro.data.crypto.Hashing.toHex
import com.zallaro.data.crypto.MetadataEncryptor
import com.zallaro.data.crypto.models.EncryptedPayload
import com.zallaro.data.secure.SecureStorage
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.streaming.StreamingChunk
import com.zallaro.data.streaming.StreamingChunkStore
import com.zallaro.data.streaming.StreamingMediaKind
import com.zallaro.data.streaming.StreamingMediaSession
import com.zallaro.data.telegram.TelegramDownloadRequest
import com.zallaro.data.telegram.TelegramRemoteIndex
import com.zallaro.data.telegram.TelegramRemoteManifest
import com.zallaro.data.telegram.TelegramRepository
import com.zallaro.data.telegram.TelegramUploadRequest
import com.zallaro.data.telegram.TelegramUploadResult
import com.zallaro.data.transfer.upload.ChunkWorker
import com.zallaro.data.transfer.upload.RetryManager
import com.zallaro.data.transfer.upload.TelegramUploadClient
import com.zallaro.data.transfer.upload.UploadChunkRecord
import com.zallaro.data.transfer.upload.UploadFileDescriptor
import com.zallaro.domain.models.DriveFileMetadata
import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveItem
import com.zallaro.domain.models.DriveItemStatus
import com.zallaro.domain.models.EncryptedDriveRecord
import com.zallaro.util.Base64Codec
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import javax.crypto.SecretKey
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the state that every transfer shares: the manifest caches, the queue of uploads waiting
 * for an index write, the per-record preview locks and the id of the last known master index.
 * Listings, index caching, exports, previews and uploads all read and write this state through the
 * methods below, and EncryptAndUploadJob reaches it through the internal members.
 */
class TransferRepository internal constructor(
    internal val context: Context,
    internal val vaultRepository: VaultRepository,
    private val secureStorage: SecureStorage,
    internal val telegramRepository: TelegramRepository,
    private val streamingChunkStore: StreamingChunkStore
) {
    /**
     * Background index refreshes and hash checks run here; because of the SupervisorJob, one
     * failed child does not cancel the others.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds one Mutex per record id, created on demand by previewMutex. It is a plain map, so
     * every access goes through previewMutex's synchronized block.
     */
    private val previewLocks = mutableMapOf<String, Mutex>()
    /**
     * Maps a record id to its parsed manifest and is read first by loadManifestForRecord. It is
     * filled from full loads and by each finished upload whose manifest parses.
     */
    internal val remoteManifestCache = ConcurrentHashMap<String, RemoteDriveManifest>()
    /**
     * Maps a record id to the remote manifest together with its parse, and is kept in step with
     * remoteManifestCache. When it is not empty, refreshRemoteMasterIndexAfterUpload builds the
     * next index from it.
     */
    internal val remoteManifestSourceCache = ConcurrentHashMap<String, RemoteManifestSource>()
    /**
     * Holds uploads waiting for the debounced master index write. It is keyed by record id, so a
     * later upload of the same record replaces the earlier one. Full loads merge these entries
     * into pinned-index results until the drain removes them.
     */
    internal val pendingMasterIndexSources = ConcurrentHashMap<String, RemoteManifestSource>()
    /**
     * Held while a batch is written to the master index and while items are deleted, so these two
     * operations never interleave.
     */
    private val masterIndexRefreshMutex = Mutex()
    /**
     * Plain monitor that guards the two Job fields below, so checking for an active job and
     * starting a new one happen as one step.
     */
    private val masterIndexScheduleLock = Any()
    private var masterIndexRefreshJob: Job? = null
    private var cachedDriveIndexRefreshJob: Job? = null
    /**
     * Id of the master index last read or uploaded. It is passed as previousRemoteId on the next
     * upload and deleted by disableRemoteMasterIndex.
     */
    private var remoteMasterIndexRemoteId: String? = null
    /**
     * Built once, so every upload through this repository shares the same TelegramUploadClient and
     * RetryManager.
     */
    private val chunkWorker = ChunkWorker(
        telegramUploadClient = TelegramUploadClient(telegramRepository),
        retryManager = RetryManager()
    )
    /**
     * At most MAX_GLOBAL_UPLOAD_WORKERS (12) permits can be held at once, across every upload that
     * shares this repository.
     */
    internal val globalUploadPermits = Semaphore(MAX_GLOBAL_UPLOAD_WORKERS)
    /**
     * One generator serves every upload chunk nonce drawn by randomUploadChunkNonce.
     */
    private val secureRandom = SecureRandom()
    /**
     * Uploads register their on-device originals here, and previews look a record up here before
     * going to the cloud.
     */
    internal val localOriginalRegistry = LocalOriginalRegistry(context, secureStorage, vaultRepository)

    /**
     * Combines the saved folders with any folder ids that the given items refer to; see
     * mergeFolders.
     */
    suspend fun listDriveFolders(items: List<DriveItem>): List<DriveFolder> = withContext(Dispatchers.IO) {
        mergeFolders(items)
    }

    suspend fun createDriveFolder(name: String): DriveFolder = withContext(Dispatchers.IO) {
        CreateDriveFolderTask(name, this@TransferRepository).execute()
    }

    /**
     * Reads only the locally stored encrypted index and makes no network call.
     */
    suspend fun listCachedDriveItems(): List<DriveItem> = withContext(Dispatchers.IO) {
        loadDriveIndexCache()
    }

    suspend fun listDriveItems(maxManifests: Int? = null, forceRemote: Boolean = false): List<DriveItem> = withContext(Dispatchers.IO) {
        listDriveItemsOnIo(maxManifests, forceRemote)
    }

    /**
     * Starts at most one background refresh; a call made while a refresh is running returns at
     * once. The job clears its own reference in finally, under the same lock, so the first call
     * after it ends can start a new one.
     */
    internal fun scheduleCachedDriveIndexRefresh() {
        synchronized(masterIndexScheduleLock) {
            val activeJob = cachedDriveIndexRefreshJob?.isActive == true
            if (activeJob) return
            cachedDriveIndexRefreshJob = backgroundScope.launch {
                try {
                    refreshDriveIndexCacheFromRemote()
                } finally {
                    synchronized(masterIndexScheduleLock) {
                        cachedDriveIndexRefreshJob = null
                    }
                }
            }
        }
    }

    /**
     * Returns without changes when the remote load fails, so the stored index stays as it was.
     * Otherwise it replaces both manifest caches, decrypts each manifest into an item (dropping
     * any that fail) and stores the list newest-modified first. saveDriveIndexCache keeps only the
     * first 2000 items in that order.
     */
    private suspend fun refreshDriveIndexCacheFromRemote() {
        val manifestLoad = loadRemoteManifestSources(null).getOrNull() ?: return
        val metadataEncryptor = MetadataEncryptor(AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey()))
        replaceRemoteManifestSourceCache(manifestLoad.sources)
        val mergedItems = manifestLoad.sources
            .mapNotNull { manifestToDriveItem(it.manifest, metadataEncryptor) }
            .sortedByDescending { it.metadata.modifiedAtMillis }
        saveDriveIndexCache(mergedItems)
        // A load that had to list manifests one by one is written back as a new master index, so
        // later full loads can read the single pinned index. The result of that upload is not
        // checked.
        if (!manifestLoad.fromMasterIndex && manifestLoad.sources.isNotEmpty()) {
            uploadRemoteMasterIndex(manifestLoad.sources)
        }
    }

    /**
     * The size is clamped at 0 only for the telemetry span; the descriptor keeps -1 when the
     * provider reported no size.
     */
    suspend fun inspectUploadFile(uri: Uri): UploadFileDescriptor = withContext(Dispatchers.IO) {
        val span = TransferBenchmarkTelemetry.start(context, TransferBenchmarkStage.Inspect)
        val metadata = readPickedDocumentMetadata(uri)
        span?.end(
            metadata.size.coerceAtLeast(0L),
            detail = "mime=${metadata.mimeType.ifBlank { "unknown" }}"
        )
        UploadFileDescriptor(
            uri,
            metadata.displayName,
            metadata.mimeType,
            metadata.size,
            metadata.modifiedAtMillis
        )
    }

    /**
     * Runs one upload through EncryptAndUploadJob in the caller's IO context. resumableChunks are
     * reused only when their uploadId matches this upload's id. onChunkUploaded is handed to the
     * chunk pipeline, and onProgress receives every progress snapshot.
     */
    suspend fun encryptAndUpload(
        uploadId: String? = null,
        uri: Uri,
        folderId: String,
        maxParallelChunks: Int? = null,
        resumableChunks: List<UploadChunkRecord> = emptyList(),
        onChunkUploaded: suspend (UploadChunkRecord) -> Unit = {},
        onProgress: (TransferProgress) -> Unit = {}
    ): TransferResult = withContext(Dispatchers.IO) {
        EncryptAndUploadJob(
            uploadId,
            this@TransferRepository,
            uri,
            folderId,
            resumableChunks,
            onProgress,
            maxParallelChunks,
            onChunkUploaded
        )(this)
    }

    /**
     * Finds the record in the cache or through a full load, decrypts its metadata and streams the
     * decrypted file into destinationUri. Any failure, a hash mismatch included, becomes a false
     * result instead of an exception.
     */
    suspend fun saveDecryptedCopy(recordId: String, destinationUri: Uri): TransferResult =
        withContext(Dispatchers.IO) {
            val manifest = loadManifestForRecord(recordId).getOrElse { error ->
                return@withContext TransferResult(false, error.message ?: "Could not read Telegram manifests.")
            }
            val secretKey = vaultRepository.requireVaultSecretKey()
            val metadata = decryptMetadata(manifest, secretKey)
            // Per-record working folder for downloaded chunks; decryptManifestToOutput wipes it
            // before and after use.
            val tempDir = File(context.cacheDir, "telegram_downloads/" + manifest.record.id)
            // use closes the stream whether decryption succeeds or throws.
            val output = context.contentResolver.openOutputStream(destinationUri, "w")
                ?: return@withContext TransferResult(false, "Could not open the destination file.")
            runCatching {
                output.use { stream ->
                    decryptManifestToOutput(manifest, metadata, secretKey, stream, tempDir)
                }
            }.fold(
                onSuccess = { TransferResult(true, "Decrypted copy saved from Telegram.") },
                onFailure = { error -> TransferResult(false, error.message ?: "Download failed.") }
            )
        }

    /**
     * Chooses the public folder from the MIME type (images go to Pictures, videos to Movies,
     * everything else to Downloads) and saves under an app subfolder there. The write path depends
     * on the Android version.
     */
    suspend fun saveDecryptedCopyToAppFolder(recordId: String): TransferResult =
        withContext(Dispatchers.IO) {
            val manifest = loadManifestForRecord(recordId).getOrElse { error ->
                return@withContext TransferResult(false, error.message ?: "Could not read Telegram manifests.")
            }
            val secretKey = vaultRepository.requireVaultSecretKey()
            val metadata = decryptMetadata(manifest, secretKey)
            val tempDir = File(context.cacheDir, "telegram_downloads/" + manifest.record.id)
            val folder = exportFolderForMimeType(metadata.mimeType)
            // MediaStore exports need Android 10; older devices write to the public folder directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                saveDecryptedCopyToLegacyPublicFolder(manifest, metadata, secretKey, tempDir, folder)
            } else {
                saveDecryptedCopyToMediaStore(manifest, metadata, secretKey, tempDir, folder)
            }
        }

    suspend fun deleteDriveItems(recordIds: Collection<String>): TransferResult =
        withContext(Dispatchers.IO) {
            // Under the index lock, so a batched index write cannot put the deleted files back.
            masterIndexRefreshMutex.withLock { deleteDriveItems(recordIds, this@TransferRepository) }
        }

    suspend fun deleteRemoteUploadChunks(chunks: List<UploadChunkRecord>) {
        withContext(Dispatchers.IO) {
            deleteRemoteUploadChunks(chunks, this@TransferRepository)
        }
    }

    suspend fun cancelInFlightUpload(uploadId: String) {
        withContext(Dispatchers.IO) {
            // Cancellation is best effort; a failure is ignored.
            telegramRepository.cancelInFlightUpload(uploadId).getOrDefault(Unit)
        }
    }

    /**
     * Inserts a pending MediaStore row, streams the decrypted file into it, then clears IS_PENDING
     * to publish it. Any failure in between, a null stream or a hash mismatch included, deletes
     * the row so no half-written entry remains.
     */
    private suspend fun saveDecryptedCopyToMediaStore(
        manifest: RemoteDriveManifest,
        metadata: DriveFileMetadata,
        key: SecretKey,
        tempDir: File,
        folder: ExportFolder
    ): TransferResult {
        val resolver = context.contentResolver
        val collection = mediaStoreCollectionForMimeType(metadata.mimeType)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safeFileName(metadata.originalFilename))
            put(MediaStore.MediaColumns.MIME_TYPE, metadata.mimeType.ifBlank { DEFAULT_MIME_TYPE })
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${folder.publicDirectory}/$APP_EXPORT_FOLDER_NAME")
            // Keeps the entry hidden from other apps until the copy is complete.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // insert returns null when the provider refuses the row; that case is reported before any
        // write is attempted.
        val destinationUri = resolver.insert(collection, values)
            ?: return TransferResult(false, "Could not create a destination in ${folder.publicDirectory}/$APP_EXPORT_FOLDER_NAME.")
        return try {
            resolver.openOutputStream(destinationUri, "w")?.use { output ->
                decryptManifestToOutput(manifest, metadata, key, output, tempDir)
            } ?: error("Could not open the destination file.")
            // values is reused, so clearing it first means the update sends only IS_PENDING.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(destinationUri, values, null, null)
            TransferResult(true, "Saved to ${folder.publicDirectory}/$APP_EXPORT_FOLDER_NAME.")
        } catch (throwable: Throwable) {
            resolver.delete(destinationUri, null, null)
            TransferResult(false, throwable.message ?: "Save failed.")
        }
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE, creates the public subfolder, picks a free file name and
     * writes there. If decryption fails, the partial file is deleted.
     */
    private suspend fun saveDecryptedCopyToLegacyPublicFolder(
        manifest: RemoteDriveManifest,
        metadata: DriveFileMetadata,
        key: SecretKey,
        tempDir: File,
        folder: ExportFolder
    ): TransferResult {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return TransferResult(false, "Allow storage permission to save files to ${folder.publicDirectory}/$APP_EXPORT_FOLDER_NAME.")
        }
        val directory = File(Environment.getExternalStoragePublicDirectory(folder.publicDirectory), APP_EXPORT_FOLDER_NAME)
        // mkdirs returns false when the folder already exists, so success is judged by exists()
        // instead.
        directory.mkdirs()
        if (!directory.exists()) return TransferResult(false, "Could not create ${folder.publicDirectory}/$APP_EXPORT_FOLDER_NAME.")

        // An existing file is never overwritten: clip.mp4 becomes clip (1).mp4, then clip (2).mp4.
        val destination = uniqueDestinationFile(directory, metadata.originalFilename)
        return try {
            destination.outputStream().buffered().use { output ->
                decryptManifestToOutput(manifest, metadata, key, output, tempDir)
            }
            TransferResult(true, "Saved to ${folder.publicDirectory}/$APP_EXPORT_FOLDER_NAME.")
        } catch (throwable: Throwable) {
            destination.delete()
            TransferResult(false, throwable.message ?: "Save failed.")
        }
    }

    /**
     * Serializes preview preparation per record, so two callers for the same record never decrypt
     * into the same cache file at once, while different records run in parallel.
     */
    suspend fun preparePreviewFile(recordId: String, allowLocalOriginal: Boolean = true): TransferPreview =
        withContext(Dispatchers.IO) {
            val mutex = previewMutex(recordId)
            mutex.withLock { preparePreviewFileLocked(recordId, allowLocalOriginal) }
        }

    fun markLocalOriginalStale(recordId: String) {
        localOriginalRegistry.markStale(recordId)
    }

    /**
     * Tries each source in turn: a verified local original when allowed, then streaming for audio
     * and video, then a complete cached file, and finally a full download decrypted into the
     * cache. Images are cached in image_hd_cache, which gets pruned, and other types in previews
     * under the record id.
     */
    private suspend fun preparePreviewFileLocked(recordId: String, allowLocalOriginal: Boolean): TransferPreview {
        val manifest = loadManifestForRecord(recordId).getOrThrow()
        val secretKey = vaultRepository.requireVaultSecretKey()
        val metadata = decryptMetadata(manifest, secretKey)
        val thumbnailMimeType = metadata.previewMimeType
        val thumbnailBytesBase64 = metadata.previewBytesBase64
        val isImagePreview = metadata.mimeType.startsWith("image/")
        val previewDir = if (isImagePreview) {
            imageHdCacheDir(manifest.record.id)
        } else {
            File(context.cacheDir, "previews/${manifest.record.id}")
        }.apply { mkdirs() }
        // The cache file takes the sanitized original name, so it also keeps that name's
        // extension.
        val previewFile = File(previewDir, safeFileName(metadata.originalFilename))
        if (allowLocalOriginal) {
            localOriginalPreview(
                manifest = manifest,
                metadata = metadata,
                previewFile = previewFile,
                thumbnailMimeType = thumbnailMimeType,
                thumbnailBytesBase64 = thumbnailBytesBase64,
            )?.let { return it }
        }

        // Audio and video are never downloaded whole here. previewFile is returned in the result
        // but not written, and playback goes through the streaming URIs.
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
        // A cached file counts as complete when it is non-empty and, if the original size is
        // known, exactly that size. For example, originalSize 5000 with a 4096-byte file triggers
        // a new download, while originalSize 0 accepts any non-empty file.
        if (
            previewFile.exists() &&
            previewFile.length() > 0 &&
            (metadata.originalSize <= 0 || previewFile.length() == metadata.originalSize)
        ) {
            // Refreshes the file's modification time so pruning treats it as recently used, then
            // prunes the rest of the cache.
            if (isImagePreview) {
                touchCacheFile(previewFile)
                pruneImageHdCache()
            }
            return TransferPreview(
                recordId = manifest.record.id,
                file = previewFile,
                mimeType = metadata.mimeType.ifBlank { DEFAULT_MIME_TYPE },
                displayName = metadata.originalFilename,
                thumbnailMimeType = thumbnailMimeType,
                thumbnailBytesBase64 = thumbnailBytesBase64,
            )
        }

        // Decrypt into a ".part" file first so an interrupted download never looks like a finished cache entry.
        val partialPreviewFile = File(previewDir, "${safeFileName(metadata.originalFilename)}.part")
        // Removes a .part file left by an earlier interrupted attempt before writing.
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
            // Deletes the partial file and rethrows the original error, so the caller sees the
            // download or hash failure itself.
            partialPreviewFile.delete()
            throw cause
        }
        // File.renameTo is not guaranteed to replace an existing target, so any older copy is
        // deleted first.
        if (previewFile.exists()) {
            previewFile.delete()
        }
        // A failed rename throws and leaves the .part file in place; the next call deletes that
        // file before writing.
        if (!partialPreviewFile.renameTo(previewFile)) {
            error("Could not finalize the preview cache file.")
        }
        if (isImagePreview) {
            touchCacheFile(previewFile)
            pruneImageHdCache()
        }
        return TransferPreview(
            recordId = manifest.record.id,
            file = previewFile,
            mimeType = metadata.mimeType.ifBlank { DEFAULT_MIME_TYPE },
            displayName = metadata.originalFilename,
            thumbnailMimeType = thumbnailMimeType,
            thumbnailBytesBase64 = thumbnailBytesBase64,
        )
    }

    /**
     * Builds a streaming session over the original's chunks, registers it with the chunk store and
     * prefetches from the start and the end (both counts are 1). A playback proxy, when the
     * manifest has one, gets its own session under the record id with -proxy appended, so the two
     * sessions never share a record id.
     */
    private fun prepareStreamingPreview(
        manifest: RemoteDriveManifest,
        metadata: DriveFileMetadata,
        secretKey: SecretKey,
        previewFile: File,
        thumbnailMimeType: String,
        thumbnailBytesBase64: String,
    ): TransferPreview {
        // streamingSessionFor throws when the manifest lists no chunks, so such records fail here
        // instead of returning a preview.
        val original = streamingSessionFor(
            recordId = manifest.record.id,
            kind = StreamingMediaKind.Original,
            mimeType = metadata.mimeType.ifBlank { DEFAULT_MIME_TYPE },
            displayName = metadata.originalFilename,
            totalPlaintextBytes = metadata.originalSize,
            chunks = manifest.chunks,
            secretKey = secretKey,
        ).also {
            streamingChunkStore.register(it)
            streamingChunkStore.prefetchPlaybackStart(it, STARTUP_PREFETCH_CHUNKS, STARTUP_TAIL_PREFETCH_CHUNKS)
        }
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
                streamingChunkStore.prefetchPlaybackStart(it, PROXY_PREFETCH_CHUNKS, PROXY_TAIL_PREFETCH_CHUNKS)
            }
        }
        return TransferPreview(
            recordId = manifest.record.id,
            file = previewFile,
            mimeType = metadata.mimeType.ifBlank { DEFAULT_MIME_TYPE },
            displayName = metadata.originalFilename,
            thumbnailMimeType = thumbnailMimeType,
            thumbnailBytesBase64 = thumbnailBytesBase64,
            sizeBytes = metadata.originalSize,
            streamUri = original.uri,
            proxyStreamUri = proxy?.uri,
            playbackSource = TransferPlaybackSource.CloudEncrypted,
        )
    }

    /**
     * Returns a preview that plays the on-device original when the registry reports a verified
     * hit. On a miss or a stale entry it returns null, so the caller falls back to the cloud. Each
     * outcome is recorded as a telemetry mark.
     */
    private fun localOriginalPreview(
        manifest: RemoteDriveManifest,
        metadata: DriveFileMetadata,
        previewFile: File,
        thumbnailMimeType: String,
        thumbnailBytesBase64: String,
    ): TransferPreview? {
        when (val lookup = localOriginalRegistry.findVerified(manifest.record.id, metadata)) {
            is LocalOriginalLookup.Hit -> {
                TransferBenchmarkTelemetry.mark(
                    context = context,
                    stage = TransferBenchmarkStage.LocalOriginalHit,
                    bytes = metadata.originalSize,
                    detail = "mime=${metadata.mimeType.ifBlank { DEFAULT_MIME_TYPE }}",
                )
                // The hit is used at once; the hash check runs afterwards in the background and
                // writes its outcome to the registry for later lookups.
                scheduleLocalOriginalHashVerification(lookup.record, lookup.uri)
                return TransferPreview(
                    recordId = manifest.record.id,
                    file = previewFile,
                    mimeType = metadata.mimeType.ifBlank { DEFAULT_MIME_TYPE },
                    displayName = metadata.originalFilename,
                    thumbnailMimeType = thumbnailMimeType,
                    thumbnailBytesBase64 = thumbnailBytesBase64,
                    sizeBytes = metadata.originalSize,
                    streamUri = lookup.uri,
                    proxyStreamUri = null,
                    playbackSource = TransferPlaybackSource.LocalOriginal,
                )
            }
            LocalOriginalLookup.Miss -> {
                TransferBenchmarkTelemetry.mark(
                    context = context,
                    stage = TransferBenchmarkStage.LocalOriginalMiss,
                    bytes = metadata.originalSize,
                    detail = "mime=${metadata.mimeType.ifBlank { DEFAULT_MIME_TYPE }}",
                )
                return null
            }
            is LocalOriginalLookup.Stale -> {
                TransferBenchmarkTelemetry.mark(
                    context = context,
                    stage = TransferBenchmarkStage.LocalOriginalStale,
                    bytes = metadata.originalSize,
                    detail = "reason=${lookup.reason} mime=${metadata.mimeType.ifBlank { DEFAULT_MIME_TYPE }}",
                )
                return null
            }
        }
    }

    /**
     * Skips records with no stored hash, and records verified within
     * LOCAL_ORIGINAL_REVERIFY_INTERVAL_MS (86,400,000 ms, 24 hours). Otherwise it hashes the file
     * in the background. An unreadable file or a different hash marks the record stale; a match
     * marks it verified.
     */
    private fun scheduleLocalOriginalHashVerification(
        record: LocalOriginalRecord,
        uri: Uri,
    ) {
        if (record.contentSha256Hex.isBlank()) return
        // A verifiedAtMillis of 0 or less counts as never verified, so the check always runs for
        // such records.
        val verificationIsFresh = record.verifiedAtMillis > 0 &&
            System.currentTimeMillis() - record.verifiedAtMillis < LOCAL_ORIGINAL_REVERIFY_INTERVAL_MS
        if (verificationIsFresh) return
        backgroundScope.launch {
            val actualHash = runCatching { hashContentUri(uri) }.getOrNull()
            if (actualHash == null) {
                localOriginalRegistry.markStale(record.driveItemId)
                return@launch
            }
            if (actualHash.constantTimeEquals(record.contentSha256Hex)) {
                localOriginalRegistry.markVerified(record.driveItemId)
            } else {
                localOriginalRegistry.markStale(record.driveItemId)
                TransferBenchmarkTelemetry.mark(
                    context = context,
                    stage = TransferBenchmarkStage.LocalOriginalHashMismatch,
                    bytes = record.sizeBytes,
                    detail = "mime=${record.mimeType.ifBlank { DEFAULT_MIME_TYPE }}",
                )
            }
        }
    }

    /**
     * Streams the content through SHA-256 in 256 KiB reads and returns the digest as hex via
     * toHex. It throws when the provider cannot open the URI.
     */
    private fun hashContentUri(uri: Uri): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(HASH_COPY_BUFFER_BYTES)
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Could not open local original.")
        input.buffered().use { stream ->
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Clears the cached drive index and deletes temporary transfer, preview
     * and scan data from local storage.
     */
    fun wipeTemporaryTransferData() {
        // The in-memory manifest caches, the pending index queue and the remembered index id are
        // reset along with the stored index.
        clearDriveIndexCache()
        purgeLegacyLocalDriveIndex()
        File(context.cacheDir, "telegram_upload_chunks").deleteRecursively()
        File(context.cacheDir, "telegram_downloads").deleteRecursively()
        File(context.cacheDir, "telegram_preview_downloads").deleteRecursively()
        File(context.cacheDir, "previews").deleteRecursively()
        File(context.cacheDir, "image_hd_cache").deleteRecursively()
        File(context.cacheDir, "video_derivatives").deleteRecursively()
        File(context.cacheDir, "telegram_derivative_uploads").deleteRecursively()
        streamingChunkStore.wipe()
        File(context.cacheDir, "telegram_manifest_scan").deleteRecursively()
        File(context.cacheDir, "telegram_master_index_scan").deleteRecursively()
        File(context.cacheDir, "telegram_master_index_uploads").deleteRecursively()
    }

    /**
     * Clears the shared-preferences index, the blob folder under filesDir and the decrypted cache
     * folder. Each step does nothing when its data is already gone.
     */
    fun purgeLegacyLocalDriveIndex() {
        val prefs = context.getSharedPreferences(LEGACY_INDEX_PREFS, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        File(context.filesDir, LEGACY_ENCRYPTED_BLOBS_DIR).deleteRecursively()
        File(context.cacheDir, "decrypted").deleteRecursively()
    }

    /**
     * With the remote index id reset, the next master index upload passes no previous id.
     */
    private fun clearDriveIndexCache() {
        remoteManifestCache.clear()
        remoteManifestSourceCache.clear()
        pendingMasterIndexSources.clear()
        remoteMasterIndexRemoteId = null
        secureStorage.remove("drive_index_nonce", "drive_index_ciphertext")
    }

    /**
     * Starts with Saved Messages, overlays the saved folders, then adds every folder id that an
     * item refers to but that is not yet known, naming it from the id (folder:road-trip becomes
     * Road Trip). A blank item folder id counts as Saved Messages. The result lists Saved Messages
     * first, then the rest by lowercase name.
     */
    private fun mergeFolders(items: List<DriveItem>): List<DriveFolder> {
        val saved = loadSavedFolders()
        val byId = linkedMapOf("telegram:saved_messages" to DriveFolder("telegram:saved_messages", "Saved Messages"))
        saved.forEach { byId[it.id] = it }
        items.forEach { item ->
            val folderId = item.metadata.folderId.ifBlank { "telegram:saved_messages" }
            byId.putIfAbsent(folderId, DriveFolder(folderId, folderNameForId(folderId)))
        }
        return byId.values.sortedWith(compareBy<DriveFolder> { it.id != "telegram:saved_messages" }.thenBy { it.name.lowercase() })
    }

    /**
     * Returns an empty list when the vault is not set up, when either stored value is missing, or
     * when decryption or JSON parsing fails. Entries with a blank id or name are skipped.
     */
    internal fun loadSavedFolders(): List<DriveFolder> {
        if (!vaultRepository.isSetup()) return emptyList()
        val nonce = secureStorage.getString("drive_folders_nonce") ?: return emptyList()
        val ciphertext = secureStorage.getString("drive_folders_ciphertext") ?: return emptyList()
        return runCatching {
            val engine = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
            // The stored form keeps no payload version, so version 1 is assumed. The associated
            // data must match the data saveFolders encrypts with.
            val payload = engine.decrypt(
                EncryptedPayload(1, Base64Codec.decode(nonce), Base64Codec.decode(ciphertext)),
                DRIVE_FOLDERS_AD,
            )
            val array = JSONArray(payload.decodeToString())
            buildList {
                for (index in 0 until array.length()) {
                    val json = array.getJSONObject(index)
                    val id = json.optString("id")
                    val name = json.optString("name")
                    if (id.isNotBlank() && name.isNotBlank()) add(DriveFolder(id, name))
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes the folder list as JSON encrypted under the vault key. Saved Messages is left out
     * because mergeFolders always adds it, and for duplicate ids the first entry is kept. Nonce
     * and ciphertext go to two keys that loadSavedFolders reads back as a pair.
     */
    internal fun saveFolders(folders: List<DriveFolder>) {
        val array = JSONArray()
        folders
            .filterNot { it.id == "telegram:saved_messages" }
            .distinctBy { it.id }
            .forEach { folder ->
                array.put(JSONObject().put("id", folder.id).put("name", folder.name))
            }
        val engine = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
        val encrypted = engine.encrypt(array.toString().encodeToByteArray(), DRIVE_FOLDERS_AD)
        secureStorage.putString("drive_folders_nonce", Base64Codec.encode(encrypted.nonce))
        secureStorage.putString("drive_folders_ciphertext", Base64Codec.encode(encrypted.ciphertext))
    }

    /**
     * Mirrors saveDriveIndexCache: a missing value or a decryption or parse failure gives an empty
     * list, and entries that toCachedDriveItem rejects are skipped. The result is ordered
     * newest-created first, whatever order was stored.
     */
    internal fun loadDriveIndexCache(): List<DriveItem> {
        if (!vaultRepository.isSetup()) return emptyList()
        val nonce = secureStorage.getString("drive_index_nonce") ?: return emptyList()
        val ciphertext = secureStorage.getString("drive_index_ciphertext") ?: return emptyList()
        return runCatching {
            val engine = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
            val payload = engine.decrypt(
                EncryptedPayload(1, Base64Codec.decode(nonce), Base64Codec.decode(ciphertext)),
                DRIVE_INDEX_AD,
            )
            val root = JSONObject(payload.decodeToString())
            val items = root.optJSONArray("items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    items.optJSONObject(index)?.toCachedDriveItem()?.let(::add)
                }
            }.sortedByDescending { it.metadata.createdAtMillis }
        }.getOrDefault(emptyList())
    }

    /**
     * Keeps at most MAX_CACHED_DRIVE_INDEX_ITEMS (2000) items in the caller's order, so the
     * caller's sort decides which items survive.
     */
    internal fun saveDriveIndexCache(items: List<DriveItem>) {
        var thumbnailItems = 0
        val itemArray = JSONArray()
        // Only the first 200 items with a preview keep their thumbnail in the cache.
        items.take(MAX_CACHED_DRIVE_INDEX_ITEMS).forEach { item ->
            val keepThumbnail =
                item.metadata.previewBytesBase64.isNotBlank() && thumbnailItems < MAX_CACHED_THUMBNAIL_ITEMS
            if (keepThumbnail) thumbnailItems++
            itemArray.put(item.toCacheJson(keepThumbnail))
        }
        val root = JSONObject()
            .put("version", DRIVE_INDEX_CACHE_VERSION)
            .put("updated_at_millis", System.currentTimeMillis())
            .put("items", itemArray)
        val engine = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
        val encrypted = engine.encrypt(root.toString().encodeToByteArray(), DRIVE_INDEX_AD)
        secureStorage.putString("drive_index_nonce", Base64Codec.encode(encrypted.nonce))
        secureStorage.putString("drive_index_ciphertext", Base64Codec.encode(encrypted.ciphertext))
    }

    /**
     * With maxManifests null, it first tries the pinned master index and adds any uploads still
     * queued for the next index write. If that fails, or a limit was given, it lists manifest
     * messages instead (at most maxManifests), drops any that do not parse and keeps the newest
     * per record. A listed load is marked as not coming from the master index and carries the last
     * known index id.
     */
    internal suspend fun loadRemoteManifestSources(maxManifests: Int? = null): Result<RemoteManifestLoad> {
        val span = TransferBenchmarkTelemetry.start(
            context = context,
            stage = TransferBenchmarkStage.IndexRefresh,
            detail = if (maxManifests == null) "mode=full" else "mode=partial limit=$maxManifests",
        )
        if (maxManifests == null) {
            telegramRepository.getPinnedEncryptedIndex().getOrNull()?.let { pinnedIndex ->
                parseRemoteMasterIndex(pinnedIndex).getOrNull()?.let { indexResult ->
                    remoteMasterIndexRemoteId = indexResult.indexRemoteId
                    // Returns early on success; if fetching or parsing the pinned index fails, the
                    // code falls through to listing manifests. Uploads still waiting for the
                    // batched index write are listed too.
                    val pendingSources = pendingMasterIndexSources.values.toList()
                    // Dedupe keeps the newer source per record id, so a queued re-upload replaces
                    // the entry from the index. The span counts only the sources from the index
                    // itself.
                    return Result.success(indexResult.copy(sources = dedupeManifestSources(indexResult.sources + pendingSources))).also {
                        span?.end(
                            chunks = indexResult.sources.size,
                            detail = "source=master_index",
                        )
                    }
                }
            }
        }
        return telegramRepository.listEncryptedManifests(maxResults = maxManifests)
            .mapCatching { remoteManifests ->
                remoteManifests
                    .mapNotNull { remoteManifest ->
                        parseRemoteManifest(remoteManifest)?.let { parsed ->
                            RemoteManifestSource(
                                remote = remoteManifest,
                                manifest = parsed,
                            )
                        }
            }
            .let(::dedupeManifestSources)
                    .let { sources -> RemoteManifestLoad(sources, remoteMasterIndexRemoteId, false) }
            }
            .also { result ->
                span?.end(
                    chunks = result.getOrNull()?.sources?.size,
                    detail = "source=saved_messages ok=${result.isSuccess}",
                )
            }
    }

    /**
     * Reads the envelope written by encryptedMasterIndexJson. It checks the format tag, decrypts
     * the payload with the vault key under MASTER_INDEX_AD, rejects index versions above
     * MASTER_INDEX_VERSION and parses each entry's stored manifest JSON. Entries missing a remote
     * id or manifest, or whose manifest fails to parse, are skipped; any other error turns the
     * whole result into a failure.
     */
    private fun parseRemoteMasterIndex(remoteIndex: TelegramRemoteIndex): Result<RemoteManifestLoad> {
        return runCatching {
            val json = JSONObject(remoteIndex.encryptedIndexJson)
            require(json.optString("format") == MASTER_INDEX_FORMAT) { "Not a TeleNav master index." }
            val payloadJson = json.getJSONObject("payload")
            val payload = EncryptedPayload(
                version = payloadJson.getInt("version"),
                nonce = Base64Codec.decode(payloadJson.getString("nonce")),
                ciphertext = Base64Codec.decode(payloadJson.getString("ciphertext")),
            )
            val vaultSecret = vaultRepository.requireVaultSecretKey()
            val bytes = AesGcmCryptoEngine(vaultSecret).decrypt(payload, MASTER_INDEX_AD)
            val masterIndex = JSONObject(String(bytes, Charsets.UTF_8))
            require(masterIndex.optInt("version", 0) <= MASTER_INDEX_VERSION) { "Unsupported master index version." }

            val sourcesJson = masterIndex.optJSONArray("manifests") ?: JSONArray()
            val sources = buildList {
                for (index in 0 until sourcesJson.length()) {
                    val entry = sourcesJson.optJSONObject(index) ?: continue
                    // An entry without its own timestamp takes the index's creation time, which
                    // then decides dedupe order.
                    val remoteManifest = TelegramRemoteManifest(
                        remoteId = entry.optString("remote_id"),
                        encryptedManifestJson = entry.optString("encrypted_manifest_json"),
                        createdAtMillis = entry.optLong("created_at_millis", remoteIndex.createdAtMillis),
                    )
                    if (remoteManifest.remoteId.isBlank() || remoteManifest.encryptedManifestJson.isBlank()) continue
                    val manifest = parseRemoteManifest(remoteManifest) ?: continue
                    add(RemoteManifestSource(remote = remoteManifest, manifest = manifest))
                }
            }.let(::dedupeManifestSources)
            // indexRemoteId comes from the pinned message, not from the decrypted content.
            RemoteManifestLoad(
                sources = sources,
                indexRemoteId = remoteIndex.remoteId,
                fromMasterIndex = true,
            )
        }
    }
    /**
     * Queues the source before taking the schedule lock, and starts a drain job only when none is
     * active. The drain clears its job reference under the same lock once it sees an empty queue.
     * So a queued source is either picked up by the running drain's next check or starts a new
     * job, and never waits without one.
     */
    internal fun scheduleRemoteMasterIndexRefresh(uploadedSource: RemoteManifestSource) {
        pendingMasterIndexSources[uploadedSource.manifest.record.id] = uploadedSource
        synchronized(masterIndexScheduleLock) {
            val currentJob = masterIndexRefreshJob
            if (currentJob?.isActive != true) {
                masterIndexRefreshJob = backgroundScope.launch {
                    drainDebouncedMasterIndexRefreshes()
                }
            }
        }
    }

    // Batches pending uploads after a short delay until no more sources are queued.
    private suspend fun drainDebouncedMasterIndexRefreshes() {
        // Each round first waits MASTER_INDEX_REFRESH_DEBOUNCE_MS (3 s), so uploads that finish
        // within that window share one index write.
        while (true) {
            delay(MASTER_INDEX_REFRESH_DEBOUNCE_MS)
            // The batch is taken under the lock, so a delete holding it has already dropped its
            // records from the queue.
            masterIndexRefreshMutex.withLock {
                val batch = pendingMasterIndexSources.values.toList()
                if (batch.isNotEmpty()) {
                    // A failed refresh is discarded so the loop keeps draining. Its batch leaves
                    // the queue once written (listings read it until then) and is not queued again.
                    runCatching {
                        refreshRemoteMasterIndexAfterUpload(batch)
                    }
                    // remove(key, value) drops only the exact source that was written. If the same
                    // record was queued again during the write, the newer source stays for the
                    // next round.
                    batch.forEach { source ->
                        pendingMasterIndexSources.remove(source.manifest.record.id, source)
                    }
                }
            }

            // The job reference is cleared in the same locked step that finds the queue empty; see
            // scheduleRemoteMasterIndexRefresh.
            synchronized(masterIndexScheduleLock) {
                if (pendingMasterIndexSources.isEmpty()) {
                    masterIndexRefreshJob = null
                    return
                }
            }
        }
    }

    /**
     * Builds the next index from the cached sources. When the cache is empty, it uses a full load
     * bounded by MASTER_INDEX_REFRESH_SCAN_TIMEOUT_MS (8 s), and if that load fails or times out,
     * the index is written from the uploaded batch alone. The Result of the upload is not examined
     * here.
     */
    private suspend fun refreshRemoteMasterIndexAfterUpload(uploadedSources: List<RemoteManifestSource>) {
        val cachedSources = remoteManifestSourceCache.values.toList()
        val existingSources = cachedSources.ifEmpty {
            withTimeoutOrNull(MASTER_INDEX_REFRESH_SCAN_TIMEOUT_MS) {
                loadExistingManifestSources()
            } ?: emptyList()
        }
        val nextSources = mergeManifestSources(existingSources, uploadedSources)

        uploadRemoteMasterIndex(nextSources)
    }

    /**
     * Writes the encrypted index to a temporary file, uploads it naming the previous index, and
     * records the new remote id only on success. The temporary folder is removed in finally
     * whether the write or upload succeeds or throws.
     */
    internal suspend fun uploadRemoteMasterIndex(sources: List<RemoteManifestSource>): Result<TelegramRemoteIndex> {
        val uploadDir = File(context.cacheDir, "telegram_master_index_uploads").apply { mkdirs() }
        val indexFile = File(uploadDir, "master-index.json")
        val span = TransferBenchmarkTelemetry.start(
            context = context,
            stage = TransferBenchmarkStage.IndexRefresh,
            chunks = sources.size,
            detail = "mode=upload",
        )

        return try {
            indexFile.writeText(encryptedMasterIndexJson(dedupeManifestSources(sources)), Charsets.UTF_8)
            val uploadResult = telegramRepository.uploadEncryptedIndex(
                indexFile = indexFile,
                previousRemoteId = remoteMasterIndexRemoteId,
            )
            if (uploadResult.isSuccess) {
                remoteMasterIndexRemoteId = uploadResult.getOrThrow().remoteId
            }
            // The span's byte count is read before finally deletes the file.
            span?.end(
                bytes = indexFile.length(),
                chunks = sources.size,
                detail = "mode=upload ok=${uploadResult.isSuccess}",
            )
            uploadResult
        } finally {
            indexFile.delete()
            uploadDir.deleteRecursively()
        }
    }

    /**
     * Each entry stores the remote id, the creation time and the raw manifest JSON, so a reader
     * can rebuild every source without fetching the manifest messages. The list is encrypted under
     * MASTER_INDEX_AD and wrapped in an envelope whose outer version is fixed at 1;
     * parseRemoteMasterIndex reads exactly these field names.
     */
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
            .put("version", MASTER_INDEX_VERSION)
            .put("updated_at_millis", System.currentTimeMillis())
            .put("manifests", manifests)
            .toString()
        val encrypted = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
            .encrypt(index.toByteArray(Charsets.UTF_8), MASTER_INDEX_AD)
        return JSONObject()
            .put("format", MASTER_INDEX_FORMAT)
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

    /**
     * For a record present in both lists, the newer createdAtMillis wins. On a tie the incoming
     * source wins, because the stable sort keeps it after the existing one.
     */
    private fun mergeManifestSources(
        existingSources: List<RemoteManifestSource>,
        incomingSources: List<RemoteManifestSource>
    ): List<RemoteManifestSource> {
        return dedupeManifestSources(existingSources + incomingSources)
    }

    /**
     * Keeps one source per record id, the one with the greatest createdAtMillis, and returns them
     * newest first. For example, record a at 100 and 200 plus record b at 150 gives [a@200,
     * b@150]. The ascending sort comes first because associateBy keeps the last value for each
     * key.
     */
    private fun dedupeManifestSources(sources: List<RemoteManifestSource>): List<RemoteManifestSource> {
        return sources
            .sortedBy { it.remote.createdAtMillis }
            .associateBy { it.manifest.record.id }
            .values
            .sortedByDescending { it.remote.createdAtMillis }
    }

    /**
     * Tries to delete the current index message, ignoring any failure, and forgets its id either
     * way.
     */
    internal suspend fun disableRemoteMasterIndex() {
        remoteMasterIndexRemoteId?.let { remoteId ->
            runCatching {
                telegramRepository.deleteEncryptedObjects(listOf(remoteId))
            }
        }
        remoteMasterIndexRemoteId = null
    }

    /**
     * Decrypts the record's metadata and copies the record's fields into a DriveItem. It returns
     * null when decoding or decryption fails, so callers can drop such entries with mapNotNull.
     */
    internal fun manifestToDriveItem(
        manifest: RemoteDriveManifest,
        metadataEncryptor: MetadataEncryptor
    ): DriveItem? {
        return runCatching {
            val record = manifest.record
            val metadata = metadataEncryptor.decrypt(encryptedMetadataPayload(record))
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

    /**
     * When keepThumbnail is false, the preview fields are blanked, so only the capped number of
     * items carry thumbnail bytes. The keys written here must stay in step with those read by
     * toCachedDriveItem and toCachedMetadata.
     */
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

    /**
     * Returns null when the metadata or id is missing. An unknown or absent status becomes
     * Uploaded, blank remote ids become null, and the chunk count is at least 1.
     */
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

    /**
     * Missing fields fall back to defaults: the name file, the default MIME type, zero sizes and
     * times, and the Saved Messages folder.
     */
    private fun JSONObject.toCachedMetadata(): DriveFileMetadata {
        return DriveFileMetadata(
            originalFilename = optString("original_filename", "file"),
            mimeType = optString("mime_type", DEFAULT_MIME_TYPE),
            originalSize = optLong("original_size", 0L),
            createdAtMillis = optLong("created_at_millis", 0L),
            modifiedAtMillis = optLong("modified_at_millis", 0L),
            contentSha256Hex = optString("content_sha256_hex"),
            folderId = optString("folder_id", "telegram:saved_messages"),
            previewMimeType = optString("preview_mime_type"),
            previewBytesBase64 = optString("preview_bytes_base64")
        )
    }

    /**
     * Turns the name into lowercase ASCII letters and digits joined by hyphens, then adds a
     * numeric suffix starting at 2 until the id is free. For example, My Photos! gives
     * folder:my-photos, or folder:my-photos-2 if that is taken. A name with no ASCII letters or
     * digits gives folder:folder.
     */
    internal fun folderIdForName(name: String, existing: List<DriveFolder>): String {
        val base = name.lowercase(Locale.US)
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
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

    /**
     * Rebuilds a display name from an id by dropping the prefix, splitting on hyphens and
     * capitalizing each word, so folder:my-photos gives My Photos. The original casing and
     * punctuation cannot be recovered from the id.
     */
    internal fun folderNameForId(folderId: String): String {
        if (folderId == "telegram:saved_messages") return "Saved Messages"
        return folderId.removePrefix("folder:")
            .replace('-', ' ')
            .split(' ')
            .filter { it.isNotBlank() }
            .joinToString(" ") { word ->
                word.replaceFirstChar { first ->
                    if (first.isLowerCase()) first.titlecase(Locale.US) else first.toString()
                }
            }
            .ifBlank { "Folder" }
    }

    /**
     * Reads the name and size from the provider's OpenableColumns, then fills a missing size from
     * readDocumentMetadata, which also supplies the modified time. An unknown size stays -1 and an
     * unknown modified time is 0. A blank name becomes selected-file, and an unknown type becomes
     * the default MIME type.
     */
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
                    // A null SIZE column means the size is unknown, so it is not read as 0.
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
            displayName = displayNameFromQuery?.takeIf { it.isNotBlank() } ?: "selected-file",
            mimeType = resolver.getType(uri) ?: DEFAULT_MIME_TYPE,
            size = sizeFromQuery,
            modifiedAtMillis = modifiedFromDocumentsContract
        )
    }

    /**
     * Decodes a downsampled image or a video poster frame, scales it so the longer edge is at most
     * 720 px, and encodes it as JPEG at quality 78. Any other type, a failed decode or an
     * oversized result returns null, and exceptions also become null.
     */
    internal fun buildPreviewThumbnail(uri: Uri, mimeType: String): PreviewThumbnail? {
        return runCatching {
            val rawBitmap = when {
                mimeType.startsWith("image/") -> decodeImageThumbnail(uri)
                mimeType.startsWith("video/") -> extractVideoPreviewBitmap(uri)
                else -> return@runCatching null
            }
            val bitmap = scaledToThumbnailBounds(rawBitmap ?: return@runCatching null)
            val output = ByteArrayOutputStream()
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_JPEG_QUALITY, output)
            } finally {
                // scaledToThumbnailBounds returns the source itself when it already fits, so the
                // scaled bitmap is recycled only when it is a different object. The raw bitmap is
                // always recycled after compressing.
                if (bitmap !== rawBitmap) bitmap.recycle()
                rawBitmap.recycle()
            }
            val bytes = output.toByteArray()
            // Thumbnails larger than 320 KiB are dropped.
            if (bytes.isEmpty() || bytes.size > MAX_THUMBNAIL_BYTES) {
                null
            } else {
                PreviewThumbnail(mimeType = "image/jpeg", bytes = bytes)
            }
        }.getOrNull()
    }

    /**
     * An unknown size (-1) or an empty file never qualifies.
     */
    internal fun shouldBuildPreviewArtifacts(metadata: PickedDocumentMetadata): Boolean {
        // Previews are only built for image/video sources of at most 512 MiB.
        return metadata.size > 0 &&
            metadata.size <= MAX_PREVIEW_ARTIFACT_SOURCE_BYTES &&
            (metadata.mimeType.startsWith("image/") || metadata.mimeType.startsWith("video/"))
    }

    /**
     * Hands the chunk to the shared ChunkWorker, passing totalParts through unchanged even when it
     * is null.
     */
    internal suspend fun uploadChunkWithRetry(
        itemId: String,
        chunkFile: File,
        partIndex: Int,
        totalParts: Int?,
        onProgress: (Long, Long) -> Unit,
    ): TelegramUploadResult =
        chunkWorker.upload(itemId, chunkFile, partIndex, totalParts, onProgress)

    /**
     * Runs encryptDerivativeFile on the IO dispatcher and returns its result; EncryptAndUploadJob
     * treats any exception from it as having no proxy.
     */
    internal suspend fun encryptAndUploadDerivativeFile(
        itemId: String,
        sourceFile: File,
        mimeType: String,
        secretKey: SecretKey,
    ): EncryptedPreviewDerivative? = withContext(Dispatchers.IO) {
        encryptDerivativeFile(
            sourceFile = sourceFile,
            itemId = itemId,
            mimeType = mimeType,
            secretKey = secretKey,
        )
    }

    /**
     * The first decode reads only the dimensions and consumes the stream, so a second stream is
     * opened for the real decode. It returns null when the provider cannot open the URI or the
     * header gives no size.
     */
    private fun decodeImageThumbnail(uri: Uri): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sampleSize = 1
        // Doubles the sample size until both edges fit within THUMBNAIL_MAX_EDGE, so it stays a
        // power of two. A 4000x3000 image stops at 8 and decodes near 500x375.
        while (bounds.outWidth / sampleSize > THUMBNAIL_MAX_EDGE || bounds.outHeight / sampleSize > THUMBNAIL_MAX_EDGE) {
            sampleSize *= 2
        }

        return resolver.openInputStream(uri)?.use { input ->
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            BitmapFactory.decodeStream(input, null, options)
        }
    }

    /**
     * Tries each candidate time and keeps the first frame that decodes, recycling the others.
     * Every candidate frame is extracted before one is chosen, and the retriever is released even
     * when setDataSource throws.
     */
    private fun extractVideoPreviewBitmap(uri: Uri): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            videoPreviewFrameTimesUs(retriever)
                .mapNotNull { timeUs -> retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
                .let { frames -> frames.firstOrNull()?.also { frames.drop(1).forEach { it.recycle() } } }
        } finally {
            retriever.release()
        }
    }

    /**
     * Without a positive duration, a single fixed time (VIDEO_THUMBNAIL_TIME_US) is used.
     * Otherwise the times are the VideoPosterFractions of the duration, clamped to the last
     * microsecond and deduplicated. For example, a 10 s video gives 1.5, 3.5, 5.5 and 7.5 s.
     */
    private fun videoPreviewFrameTimesUs(retriever: MediaMetadataRetriever): List<Long> {
        val durationMs = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.takeIf { it > 0 }
            ?: return listOf(VIDEO_THUMBNAIL_TIME_US)

        val durationUs = durationMs * 1_000L
        return VideoPosterFractions
            .map { fraction -> (durationUs * fraction).toLong().coerceIn(0L, (durationUs - 1L).coerceAtLeast(0L)) }
            .distinct()
    }

    /**
     * Returns the source when its longer edge is already at most 720 px. Otherwise it scales both
     * sides by the same factor, with a minimum of 1 px; for example, 1000x500 scales by 0.72 to
     * 720x360.
     */
    private fun scaledToThumbnailBounds(source: Bitmap): Bitmap {
        val longestEdge = maxOf(source.width, source.height)
        if (longestEdge <= THUMBNAIL_MAX_EDGE) return source

        val scale = THUMBNAIL_MAX_EDGE.toFloat() / longestEdge.toFloat()
        val scaledWidth = (source.width * scale).roundToInt().coerceAtLeast(1)
        val scaledHeight = (source.height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true)
    }

    /**
     * Scratch folder for one upload. EncryptAndUploadJob deletes it when the upload ends, and
     * wipeTemporaryTransferData removes all such folders.
     */
    internal fun encryptedUploadDir(id: String): File =
        File(context.cacheDir, "telegram_upload_chunks/$id")

    /**
     * Returns 12 fresh random bytes on every call, drawn from the repository's single
     * SecureRandom.
     */
    internal fun randomUploadChunkNonce(): ByteArray =
        ByteArray(12).also { secureRandom.nextBytes(it) }

    internal fun imageHdCacheDir(id: String): File =
        File(context.cacheDir, "image_hd_cache/$id")

    /**
     * Marks the file as recently used for pruneImageHdCache; a failed update is ignored.
     */
    private fun touchCacheFile(file: File) {
        runCatching { file.setLastModified(System.currentTimeMillis()) }
    }

    /**
     * First deletes files older than MAX_IMAGE_HD_CACHE_AGE_MS (12 hours), then trims by size,
     * then removes empty record folders while leaving the root.
     */
    private fun pruneImageHdCache() {
        val root = File(context.cacheDir, "image_hd_cache")
        if (!root.exists()) return
        val now = System.currentTimeMillis()
        val files = root.walkTopDown()
            .filter { it.isFile }
            .toList()
        files
            .filter { now - it.lastModified() > MAX_IMAGE_HD_CACHE_AGE_MS }
            .forEach { it.delete() }

        // After the age pass, the oldest files by modification time are deleted until the total is
        // at most MAX_IMAGE_HD_CACHE_BYTES. A failed delete leaves the total unchanged, and the loop
        // ends when the list runs out.
        val remaining = root.walkTopDown()
            .filter { it.isFile }
            .sortedBy { it.lastModified() }
            .toMutableList()
        // MAX_IMAGE_HD_CACHE_BYTES is 256 MiB.
        var totalBytes = remaining.sumOf { it.length().coerceAtLeast(0L) }
        while (totalBytes > MAX_IMAGE_HD_CACHE_BYTES && remaining.isNotEmpty()) {
            val oldest = remaining.removeAt(0)
            val length = oldest.length().coerceAtLeast(0L)
            if (oldest.delete()) totalBytes -= length
        }
        root.walkBottomUp()
            .filter { it.isDirectory && it != root && it.listFiles().isNullOrEmpty() }
            .forEach { it.delete() }
    }

    /**
     * Adds ENCRYPTED_CHUNK_OVERHEAD_BYTES (33) per chunk, counting at least one chunk, so 1000
     * bytes in 3 chunks gives 1099. A size of zero or less, including unknown, gives 0.
     */
    internal fun estimatedEncryptedBytes(plaintextSize: Long, chunkCount: Int): Long =
        if (plaintextSize <= 0L) {
            0L
        } else {
            plaintextSize + chunkCount.coerceAtLeast(1) * ENCRYPTED_CHUNK_OVERHEAD_BYTES
        }

    /**
     * Parses a manifest message's JSON. A wrong format tag, a missing required field or a bad
     * value returns null. Chunks are sorted by index, the blob id is the first chunk's remote id,
     * the manifest remote id comes from the message, and status is always Uploaded. A missing blob
     * size or chunk count falls back to the sum or number of listed chunks, and a created time of
     * zero or less falls back to the message's.
     */
    internal fun parseRemoteManifest(remoteManifest: TelegramRemoteManifest): RemoteDriveManifest? = runCatching {
        val root = JSONObject(remoteManifest.encryptedManifestJson)
        // This return leaves parseRemoteManifest itself, because runCatching's lambda is inlined.
        if (root.optString("format") != MANIFEST_FORMAT) return null
        val metadata = root.getJSONObject("metadata")
        val blob = root.getJSONObject("blob")
        val chunksJson = blob.getJSONArray("chunks")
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
        val createdAtMillis = root.optLong("created_at_millis", remoteManifest.createdAtMillis)
            .takeIf { it > 0L }
            ?: remoteManifest.createdAtMillis
        val record = EncryptedDriveRecord(
            id = root.getString("drive_item_id"),
            encryptedMetadataNonceBase64 = metadata.getString("nonce"),
            encryptedMetadataCiphertextBase64 = metadata.getString("ciphertext"),
            encryptedSize = blob.optLong("encrypted_size", chunks.sumOf { it.encryptedSize }),
            status = DriveItemStatus.Uploaded,
            telegramBlobRemoteId = chunks.firstOrNull()?.remoteId,
            telegramManifestRemoteId = remoteManifest.remoteId,
            telegramChunkRemoteIds = chunks.map { it.remoteId },
            chunkCount = blob.optInt("chunk_count", chunks.size),
            createdAtMillis = createdAtMillis,
        )
        RemoteDriveManifest(
            record = record,
            chunks = chunks,
            playbackProxy = parsePlaybackProxy(root.optJSONObject("derivatives")),
        )
    }.getOrNull()

    /**
     * Returns null when there is no playback_proxy object, no chunks array, or an empty array. The
     * plaintext size defaults to the summed chunk sizes derived from their encrypted sizes, and
     * the MIME type defaults to video/mp4.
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
        if (chunks.isEmpty()) return null
        val mimeType = proxy.optString("mime_type", "video/mp4")
        val plaintextBytes = proxy.optLong("plaintext_size", chunks.sumOf { it.plaintextSizeFromEncrypted() })
        val encryptedBytes = proxy.optLong("encrypted_size", chunks.sumOf { it.encryptedSize })
        return RemoteDerivative(
            mimeType = mimeType,
            plaintextSize = plaintextBytes,
            encryptedSize = encryptedBytes,
            chunks = chunks,
        )
    }

    /**
     * Lays the chunks out end to end in index order, giving each a plaintext offset and size. The
     * total is totalPlaintextBytes when positive, and otherwise the sum derived from the encrypted
     * sizes; the last chunk is cut to fit. For example, encrypted sizes 133, 133 and 83 with a
     * total of 240 give offsets 0, 100 and 200 and sizes 100, 100 and 40. Once the total is used
     * up, any further chunks keep their full derived size.
     */
    private fun streamingSessionFor(
        recordId: String,
        kind: StreamingMediaKind,
        mimeType: String,
        displayName: String,
        totalPlaintextBytes: Long,
        chunks: List<RemoteManifestChunk>,
        secretKey: SecretKey,
    ): StreamingMediaSession {
        require(chunks.isNotEmpty()) { "Telegram manifest has no encrypted media chunks." }
        var offset = 0L
        val manifestPlaintextBytes = chunks.sumOf { it.plaintextSizeFromEncrypted() }
        val totalBytes = totalPlaintextBytes.takeIf { it > 0L } ?: manifestPlaintextBytes
        val mapped = chunks.sortedBy { it.index }.map { chunk ->
            val remaining = (totalBytes - offset).coerceAtLeast(0L)
            val chunkBytes = chunk.plaintextSizeFromEncrypted().let { if (remaining > 0L) minOf(it, remaining) else it }
            StreamingChunk(
                index = chunk.index,
                remoteId = chunk.remoteId,
                encryptedSize = chunk.encryptedSize,
                encryptedSha256Hex = chunk.encryptedSha256Hex,
                plaintextOffset = offset,
                plaintextSize = chunkBytes,
            ).also { offset += chunkBytes }
        }
        return StreamingMediaSession(
            recordId = recordId,
            kind = kind,
            mimeType = mimeType,
            displayName = displayName,
            totalBytes = totalBytes,
            chunks = mapped,
            secretKey = secretKey,
        )
    }

    /**
     * The record stores no payload version, so version 1 is assumed.
     */
    private fun encryptedMetadataPayload(record: EncryptedDriveRecord): EncryptedPayload =
        EncryptedPayload(
            version = 1,
            nonce = Base64Codec.decode(record.encryptedMetadataNonceBase64),
            ciphertext = Base64Codec.decode(record.encryptedMetadataCiphertextBase64),
        )

    /**
     * Answers from remoteManifestCache when the record is cached. Otherwise it runs a full load,
     * replaces both caches with its sources and searches them, failing when the record is absent,
     * so each uncached lookup costs a full load.
     */
    internal suspend fun loadManifestForRecord(recordId: String): Result<RemoteDriveManifest> =
        remoteManifestCache[recordId]?.let { cached ->
            Result.success(cached)
        } ?: loadRemoteManifestSources(null).mapCatching { loaded ->
            val manifests = loaded.sources.map { it.manifest }
            replaceRemoteManifestSourceCache(loaded.sources)
            manifests.firstOrNull { it.record.id == recordId }
                ?: throw IllegalStateException("Drive item was not found in Telegram Saved Messages.")
        }

    /**
     * Clears both maps before refilling them, so records missing from the new list also leave the
     * caches.
     */
    internal fun replaceRemoteManifestSourceCache(sources: List<RemoteManifestSource>) {
        remoteManifestCache.clear()
        remoteManifestSourceCache.clear()
        mergeRemoteManifestSourceCache(sources)
    }

    /**
     * Keyed by record id; when the list holds duplicates, the later source wins.
     */
    internal fun mergeRemoteManifestSourceCache(sources: List<RemoteManifestSource>) {
        sources.forEach { source ->
            remoteManifestCache[source.manifest.record.id] = source.manifest
            remoteManifestSourceCache[source.manifest.record.id] = source
        }
    }

    private fun decryptMetadata(
        manifest: RemoteDriveManifest,
        secretKey: SecretKey,
    ): DriveFileMetadata =
        MetadataEncryptor(AesGcmCryptoEngine(secretKey)).decrypt(encryptedMetadataPayload(manifest.record))

    /**
     * Downloads and decrypts the chunks in index order, writing the plaintext to output while
     * hashing it, then requires the whole-file SHA-256 to equal the hash in the metadata. The
     * output has already received the data when the hash is checked, so callers that write files
     * discard them on failure, as the preview, MediaStore and legacy paths do.
     */
    private suspend fun decryptManifestToOutput(
        manifest: RemoteDriveManifest,
        metadata: DriveFileMetadata,
        secretKey: SecretKey,
        output: OutputStream,
        chunksDir: File,
    ) {
        check(manifest.chunks.isNotEmpty()) { "Telegram manifest has no encrypted file data." }
        val digest = MessageDigest.getInstance("SHA-256")
        chunksDir.deleteRecursively()
        chunksDir.mkdirs()
        val sortedChunks = manifest.chunks.sortedBy { it.index }
        val deviceProfile = TransferDeviceProfile.from(context)
        // The batch size comes from ChunkedUploadPlanner for this size and device, and is at least
        // 1. For example, 10 chunks with 4 workers run as batches of 4, 4 and 2, each finishing
        // before the next starts.
        val downloadWorkers = ChunkedUploadPlanner.parallelDownloadCountFor(
            metadata.originalSize,
            deviceProfile.maxDownloadWorkers,
            deviceProfile.stableNetwork,
        ).coerceAtLeast(1)
        try {
            // Each batch is downloaded and decrypted in parallel, then written in chunk order while hashing.
            sortedChunks.chunked(downloadWorkers).forEach { batch ->
                val decrypted = DownloadChunksTask(batch, this, manifest, secretKey, chunksDir).execute()
                // Each temporary plaintext file is deleted as soon as it has been copied, so at
                // most one batch of plaintext sits on disk.
                decrypted.sortedBy { it.index }.forEach { temp ->
                    FileInputStream(temp.file).buffered().use { input ->
                        val buffer = ByteArray(DOWNLOAD_COPY_BUFFER_BYTES)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                    temp.file.delete()
                }
            }
            output.flush()
            check(digest.digest().toHex().constantTimeEquals(metadata.contentSha256Hex)) {
                "Downloaded file hash does not match Telegram metadata."
            }
        } catch (error: SecurityException) {
            throw IllegalStateException(error.message ?: "Downloaded file failed authentication.")
        } finally {
            // The working folder is removed on every path, including failure and cancellation.
            chunksDir.deleteRecursively()
        }
    }

    private fun previewMutex(recordId: String): Mutex =
        synchronized(previewLocks) {
            previewLocks.getOrPut(recordId) { Mutex() }
        }

    /**
     * Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
     * vertical bar and control characters with an underscore. It keeps the first 120 characters
     * and falls back to a fixed name when nothing remains.
     */
    private fun safeFileName(fileName: String): String =
        fileName.trim()
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .take(120)
            .ifBlank { "telenav-preview" }

    /**
     * Audio and every other type that is neither image nor video go to Downloads;
     * mediaStoreCollectionForMimeType follows the same split.
     */
    private fun exportFolderForMimeType(mimeType: String): ExportFolder =
        when {
            mimeType.startsWith("image/") -> ExportFolder(Environment.DIRECTORY_PICTURES)
            mimeType.startsWith("video/") -> ExportFolder(Environment.DIRECTORY_MOVIES)
            else -> ExportFolder(Environment.DIRECTORY_DOWNLOADS)
        }

    /**
     * Downloads one chunk to part-<index>.stdbin and decrypts it into part-<index>.bin. The
     * encrypted SHA-256 is checked during decryption and the plaintext size afterwards. The
     * encrypted file is always deleted; the plaintext file is deleted on any failure and otherwise
     * handed to the caller.
     */
    internal suspend fun downloadAndDecryptManifestChunk(
        manifest: RemoteDriveManifest,
        chunk: RemoteManifestChunk,
        key: SecretKey,
        workingDirectory: File
    ): DownloadedPlaintextChunk {
        val encryptedChunk = File(workingDirectory, "part-${chunk.index}.stdbin")
        val plaintextChunk = File(workingDirectory, "part-${chunk.index}.bin")
        // Removes leftovers from an earlier attempt at the same chunk first.
        encryptedChunk.delete()
        plaintextChunk.delete()
        try {
            val downloadSpan = TransferBenchmarkTelemetry.start(
                context = context,
                stage = TransferBenchmarkStage.Download,
                bytes = chunk.encryptedSize,
                chunks = 1,
                detail = "chunk=${chunk.index}"
            )
            val download = telegramRepository.downloadEncryptedBlob(
                TelegramDownloadRequest(
                    blobRemoteId = chunk.remoteId,
                    destination = encryptedChunk
                )
            )
            download.exceptionOrNull()?.let { error ->
                downloadSpan?.end(
                    bytes = chunk.encryptedSize,
                    chunks = 1,
                    detail = "chunk=${chunk.index} ok=false"
                )
                throw IllegalStateException(error.message ?: "Telegram file data download failed.")
            }
            downloadSpan?.end(
                bytes = encryptedChunk.length(),
                chunks = 1,
                detail = "chunk=${chunk.index} ok=true"
            )
            val decryptSpan = TransferBenchmarkTelemetry.start(
                context = context,
                stage = TransferBenchmarkStage.Decrypt,
                bytes = chunk.encryptedSize,
                chunks = 1,
                detail = "chunk=${chunk.index}"
            )
            // Each chunk gets its own plaintext digest; the whole-file hash is computed separately
            // by decryptManifestToOutput.
            val summary = encryptedChunk.inputStream().buffered().use { input ->
                plaintextChunk.outputStream().buffered().use { output ->
                    FileEncryptor(key).decryptChunk(
                        input = input,
                        output = output,
                        expectedEncryptedSha256Hex = chunk.encryptedSha256Hex,
                        sharedPlaintextDigest = MessageDigest.getInstance("SHA-256")
                    )
                }
            }
            decryptSpan?.end(
                bytes = summary.plaintextSize,
                chunks = 1,
                detail = "chunk=${chunk.index} ok=true"
            )
            // The expected size is the encrypted size minus 33, so 1,048,609 encrypted bytes must
            // yield exactly 1,048,576 plaintext bytes. Both the decrypt summary and the file
            // length are checked.
            val expectedPlaintextSize = chunk.plaintextSizeFromEncrypted()
            if (
                summary.plaintextSize != expectedPlaintextSize ||
                plaintextChunk.length() != expectedPlaintextSize
            ) {
                throw SecurityException("Decrypted file chunk has an unexpected size.")
            }
            return DownloadedPlaintextChunk(
                index = chunk.index,
                file = plaintextChunk,
                plaintextSize = summary.plaintextSize
            )
        } catch (error: Throwable) {
            plaintextChunk.delete()
            throw error
        } finally {
            encryptedChunk.delete()
        }
    }

    /**
     * Uses the same image, video and other split as exportFolderForMimeType.
     */
    private fun mediaStoreCollectionForMimeType(mimeType: String): Uri {
        return when {
            mimeType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
    }

    /**
     * Sanitizes the name, splits it at the last dot, and inserts (1), (2) and so on before the
     * extension until no file with that name exists. A name with no dot gets no extension, and a
     * name whose only dot comes first gets the fallback base name.
     */
    private fun uniqueDestinationFile(directory: File, requestedName: String): File {
        val safeName = safeFileName(requestedName)
        val baseName = safeName.substringBeforeLast('.', safeName).ifBlank { "telenav-file" }
        val extension = safeName.substringAfterLast('.', "").takeIf { it.isNotBlank() }?.let { ".$it" }.orEmpty()
        var candidate = File(directory, "$baseName$extension")
        var index = 1
        while (candidate.exists()) {
            candidate = File(directory, "$baseName ($index)$extension")
            index++
        }
        return candidate
    }

    // Case-insensitive comparison that does not leak timing information.
    private fun String.constantTimeEquals(other: String): Boolean {
        val leftBytes = lowercase(Locale.ROOT).toByteArray()
        val rightBytes = other.lowercase(Locale.ROOT).toByteArray()
        return MessageDigest.isEqual(leftBytes, rightBytes)
    }

    companion object {
        private const val APP_EXPORT_FOLDER_NAME = "TeleNav"
        private const val DEFAULT_MIME_TYPE = "application/octet-stream"
        /**
         * Uses a 256 KiB copy buffer when writing decrypted chunks to the output.
         */
        private const val DOWNLOAD_COPY_BUFFER_BYTES = 262144
        private const val DRIVE_INDEX_CACHE_VERSION = 1
        /**
         * Gap between encrypted and plaintext chunk sizes; plaintextSizeFromEncrypted subtracts
         * the same 33 bytes.
         */
        private const val ENCRYPTED_CHUNK_OVERHEAD_BYTES = 33L
        private const val ENCRYPT_PROGRESS_WEIGHT = 0.08f
        private const val FINALIZING_PROGRESS_DIVISOR = 20L
        private const val FINALIZING_PROGRESS_WEIGHT = 0.04f
        private const val HASH_COPY_BUFFER_BYTES = 262144
        private const val LEGACY_ENCRYPTED_BLOBS_DIR = "encrypted_blobs"
        private const val LEGACY_INDEX_PREFS = "encrypted_drive_index"
        /**
         * 24 hours between background hash checks of a local original.
         */
        private const val LOCAL_ORIGINAL_REVERIFY_INTERVAL_MS = 86400000L
        private const val MANIFEST_FORMAT = "telenav-encrypted-manifest"
        private const val MASTER_INDEX_FORMAT = "telenav-encrypted-master-index"
        /**
         * Waits 3 s before each master index batch write.
         */
        private const val MASTER_INDEX_REFRESH_DEBOUNCE_MS = 3000L
        /**
         * Caps the fallback scan used when no sources are cached at 8 s.
         */
        private const val MASTER_INDEX_REFRESH_SCAN_TIMEOUT_MS = 8000L
        private const val MASTER_INDEX_VERSION = 1
        private const val MAX_CACHED_DRIVE_INDEX_ITEMS = 2000
        private const val MAX_CACHED_THUMBNAIL_ITEMS = 200
        private const val MAX_CHUNK_UPLOAD_ATTEMPTS = 4
        private const val MAX_FOLDER_NAME_LENGTH = 48
        private const val MAX_GLOBAL_UPLOAD_WORKERS = 12
        /**
         * Image cache files older than 12 hours are pruned.
         */
        private const val MAX_IMAGE_HD_CACHE_AGE_MS = 43200000L
        private const val MAX_IMAGE_HD_CACHE_BYTES = 268435456L
        /**
         * 512 MiB limit for building previews.
         */
        private const val MAX_PREVIEW_ARTIFACT_SOURCE_BYTES = 536870912L
        /**
         * 320 KiB limit for an encoded thumbnail.
         */
        private const val MAX_THUMBNAIL_BYTES = 327680
        private const val MIN_FINALIZING_PROGRESS_BYTES = 262144L
        private const val MIN_PARTIAL_INDEX_CACHE_ITEMS = 12
        private const val PREVIEW_ARTIFACT_WAIT_TIMEOUT_MS = 20000L
        private const val PROXY_PREFETCH_CHUNKS = 1
        private const val PROXY_TAIL_PREFETCH_CHUNKS = 1
        private const val STARTUP_PREFETCH_CHUNKS = 1
        private const val STARTUP_TAIL_PREFETCH_CHUNKS = 1
        private const val THUMBNAIL_JPEG_QUALITY = 78
        /**
         * Longest thumbnail edge in pixels, used by both the sample-size loop and the final
         * scaling.
         */
        private const val THUMBNAIL_MAX_EDGE = 720
        private const val UPLOAD_PROGRESS_WEIGHT = 0.88f
        private const val UPLOAD_RETRY_INITIAL_DELAY_MS = 700L
        private const val UPLOAD_RETRY_MAX_DELAY_MS = 6000L
        /**
         * 0.25 s, used when a video reports no duration.
         */
        private const val VIDEO_THUMBNAIL_TIME_US = 250000L
        private val VIDEO_POSTER_FRACTIONS = listOf(0.12f, 0.36f, 0.6f, 0.84f)

        // Associated data bound to the encrypted folder list, drive index and remote master index.
        private val DRIVE_FOLDERS_AD = "telenav:drive-folders:v1".toByteArray(Charsets.UTF_8)
        private val DRIVE_INDEX_AD = "telenav:drive-index:v1".toByteArray(Charsets.UTF_8)
        private val MASTER_INDEX_AD = "telenav:remote-master-index:v1".toByteArray(Charsets.UTF_8)

        /**
         * Fractions of the duration that videoPreviewFrameTimesUs tries in order.
         */
        private val VideoPosterFractions = listOf(0.15f, 0.35f, 0.55f, 0.75f)
    }
}

/**
 * A chunk's plaintext size is its encrypted size minus 33 bytes, never below 0, so 133 gives 100
 * and 20 gives 0.
 */
private fun RemoteManifestChunk.plaintextSizeFromEncrypted(): Long = (encryptedSize - 33L).coerceAtLeast(0L)

/**
 * Runs one upload from a content URI to Telegram. invoke reads the document's metadata, starts
 * preview generation in parallel and streams the file through the chunk pipeline. It then builds,
 * encrypts and uploads the manifest and updates the repository's caches. Every path deletes the
 * per-upload scratch folder; pipeline failures come back as TransferResult values, while
 * exceptions raised elsewhere are rethrown after cleanup.
 */
internal class EncryptAndUploadJob(
    private val uploadId: String?,
    private val repository: TransferRepository,
    private val uri: Uri,
    private val folderId: String,
    private val resumableChunks: List<UploadChunkRecord>,
    private val onProgress: (TransferProgress) -> Unit,
    private val maxParallelChunks: Int?,
    private val onChunkUploaded: suspend (UploadChunkRecord) -> Unit
) {

    suspend operator fun invoke(scope: CoroutineScope): TransferResult {
        // A blank or missing uploadId gets a random UUID, so only uploads resumed under their
        // earlier id can reuse chunks.
        val itemId = uploadId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val pickedDocument = repository.readPickedDocumentMetadata(uri)
        val outputDir = repository.encryptedUploadDir(itemId)
        outputDir.mkdirs()
        val vaultKey = repository.vaultRepository.requireVaultSecretKey()
        val selectedFolderId = folderId.takeIf { it.isNotBlank() } ?: "telegram:saved_messages"
        // The estimated chunk count and encrypted size drive progress until the pipeline reports
        // real values through the Refs below.
        var totalChunksForProgress = ChunkedUploadPlanner.estimatedUploadChunkCount(
            plaintextSize = pickedDocument.size,
            mimeType = pickedDocument.mimeType
        )
        // An unknown size (-1) counts as 0 expected plaintext bytes.
        val expectedPlaintextBytes = pickedDocument.size.takeIf { it > 0L } ?: 0L
        var expectedEncryptedBytes = repository.estimatedEncryptedBytes(
            plaintextSize = pickedDocument.size,
            chunkCount = totalChunksForProgress
        )
        val createdAt = System.currentTimeMillis()

        // A 1% Preparing update is sent before any work starts.
        publishProgress(
            onProgress = onProgress,
            pickedDocument = pickedDocument,
            totalChunksForProgress = totalChunksForProgress,
            expectedPlaintextBytes = expectedPlaintextBytes,
            expectedEncryptedBytes = expectedEncryptedBytes,
            stage = TransferStage.Preparing,
            completedChunks = 0,
            processedBytes = 0L,
            overallFraction = 0.01f
        )

        // Preview artifacts are built in the caller's scope while chunks upload, and are awaited
        // only after every chunk is done.
        val previewDerivativeJob = scope.async(Dispatchers.IO) {
            PreviewArtifactsJob(repository, pickedDocument, uri, itemId)()
        }
        var previewDerivatives: UploadPreviewArtifacts? = null
        // The hash and preview fields stay empty here and are filled into finalMetadata once the
        // whole file has been hashed.
        val metadata = DriveFileMetadata(
            originalFilename = pickedDocument.displayName,
            mimeType = pickedDocument.mimeType,
            originalSize = pickedDocument.size,
            createdAtMillis = createdAt,
            modifiedAtMillis = pickedDocument.modifiedAtMillis,
            contentSha256Hex = "",
            folderId = selectedFolderId,
            previewMimeType = "",
            previewBytesBase64 = ""
        )
        // This digest is handed to the chunk pipeline, and its value becomes the content hash
        // after the pipeline returns.
        val plaintextDigest = MessageDigest.getInstance("SHA-256")
        var processedPlaintextBytes = 0L
        var encryptedBytesTotal = 0L

        // Cancels the preview job when it delivered nothing and removes the temporary upload files.
        fun cleanupTemporaryFiles() {
            if (previewDerivatives == null) {
                previewDerivativeJob.cancel()
            }
            // The derivative folder is known only once artifacts have arrived, so it is deleted
            // only then.
            previewDerivatives?.videoDerivatives?.outputDir?.deleteRecursively()
            outputDir.deleteRecursively()
        }

        // A resumable chunk is reused only if it belongs to this upload id, was marked uploaded,
        // and has a remote part id, a checksum and positive sizes. The highest such index is
        // passed on, or -1 when none qualify.
        val reusableChunksByIndex = resumableChunks
            .filter { it.uploadId == itemId && it.uploaded && it.telegramPartId.isNotBlank() && it.checksum.isNotBlank() && it.encryptedSize > 0L && it.plaintextSize > 0L }
            .associateBy { it.chunkIndex }
        val reusableChunkTail = reusableChunksByIndex.keys.maxOrNull() ?: -1
        try {
            val progressLock = Any()
            val completedPlaintextBytes = AtomicLong(0L)
            val completedUploadedChunks = AtomicInteger(0)
            val chunkEncryptedBytesByIndex = ConcurrentHashMap<Int, Long>()
            // The chunk pipeline updates these shared holders; their values are read back below.
            val plaintextSizeRef = Ref.LongRef()
            val encryptedBytesRef = Ref.LongRef().apply { element = expectedEncryptedBytes }
            val totalChunksRef = Ref.IntRef().apply { element = totalChunksForProgress }

            // If the provider cannot open the URI, the upload ends before any chunk is produced,
            // with the preview job cancelled and the scratch folder removed.
            val input = repository.context.contentResolver.openInputStream(uri)
                ?.buffered()
            if (input == null) {
                previewDerivativeJob.cancel()
                outputDir.deleteRecursively()
                return TransferResult(false, "Could not open the selected file.")
            }
            // Any failure of the chunk pipeline, cancellation included, becomes a failed result.
            val uploadedChunks = try {
                supervisorScope {
                    uploadedChunks(
                        uploadInput = input,
                        repository = repository,
                        metadata = pickedDocument,
                        resumableChunksByIndex = reusableChunksByIndex,
                        lastResumableChunkIndex = reusableChunkTail,
                        uploadDir = outputDir,
                        plaintextSize = plaintextSizeRef,
                        encryptedPlaintextBytes = completedPlaintextBytes,
                        progressLock = progressLock,
                        completedChunkCount = completedUploadedChunks,
                        uploadedBytesByChunk = chunkEncryptedBytesByIndex,
                        maxParallelChunks = maxParallelChunks,
                        secretKey = vaultKey,
                        plaintextDigest = plaintextDigest,
                        plaintextBytesForProgress = expectedPlaintextBytes,
                        encryptedBytesForProgress = encryptedBytesRef,
                        onProgress = onProgress,
                        totalChunksForProgress = totalChunksRef,
                        itemId = itemId,
                        onChunkUploaded = onChunkUploaded
                    )
                }.also {
                    // The pipeline's final plaintext count and encrypted size estimate are copied
                    // out of the Refs only when it succeeds.
                    processedPlaintextBytes = plaintextSizeRef.element
                    expectedEncryptedBytes = encryptedBytesRef.element
                }
            } catch (failure: Throwable) {
                val result = failure.toUploadFailureResult()
                // This early exit cleans up directly instead of through cleanupTemporaryFiles;
                // with previewDerivatives still null, the effect is the same.
                previewDerivativeJob.cancel()
                outputDir.deleteRecursively()
                return result
            }
            // No chunks means the pipeline read nothing, which is reported as an empty file.
            if (uploadedChunks.isEmpty()) {
                cleanupTemporaryFiles()
                return TransferResult(false, "Selected file was empty.")
            }
            // From here on, the real encrypted total and chunk count replace the estimates, and
            // the expected size never drops below what was uploaded.
            encryptedBytesTotal = uploadedChunks.sumOf { it.encryptedSize }
            totalChunksForProgress = uploadedChunks.size
            expectedEncryptedBytes = max(expectedEncryptedBytes, encryptedBytesTotal)

            publishProgress(
                onProgress = onProgress,
                pickedDocument = pickedDocument,
                totalChunksForProgress = totalChunksForProgress,
                expectedPlaintextBytes = expectedPlaintextBytes,
                expectedEncryptedBytes = expectedEncryptedBytes,
                stage = TransferStage.Finalizing,
                completedChunks = uploadedChunks.size,
                processedBytes = encryptedBytesTotal,
                overallFraction = transferOverallFraction(
                    expectedPlaintextBytes = expectedPlaintextBytes,
                    expectedEncryptedBytes = expectedEncryptedBytes,
                    processedPlaintextBytes = processedPlaintextBytes,
                    finalizedEncryptedBytes = encryptedBytesTotal,
                    finalizingProcessedBytes = 0L
                )
            )

            // Preview generation gets at most 20 seconds; the upload goes on without it.
            previewDerivatives = runCatching {
                withTimeoutOrNull(20_000L) { awaitPreviewArtifacts(previewDerivativeJob) }
            }.getOrNull()
            if (previewDerivatives == null) {
                previewDerivativeJob.cancel()
            }
            // An unknown size (-1) is replaced by the number of bytes actually read; a size the
            // provider reported is kept as it is.
            val finalMetadata = metadata.copy(
                originalSize = pickedDocument.size.takeIf { it >= 0L } ?: processedPlaintextBytes,
                contentSha256Hex = plaintextDigest.digest().toHex(),
                previewMimeType = previewDerivatives?.thumbnail?.mimeType.orEmpty(),
                previewBytesBase64 = previewDerivatives?.thumbnail?.bytes
                    ?.let(Base64Codec::encode)
                    .orEmpty()
            )
            val metadataEncryptor = MetadataEncryptor(AesGcmCryptoEngine(key = vaultKey))
            val encryptedMetadata = metadataEncryptor.encrypt(finalMetadata)
            // The manifest remote id stays null here; parseRemoteManifest fills it in from the
            // uploaded message afterwards.
            val record = EncryptedDriveRecord(
                id = itemId,
                encryptedMetadataNonceBase64 = Base64Codec.encode(encryptedMetadata.nonce),
                encryptedMetadataCiphertextBase64 = Base64Codec.encode(encryptedMetadata.ciphertext),
                encryptedSize = encryptedBytesTotal,
                status = DriveItemStatus.Uploaded,
                telegramBlobRemoteId = uploadedChunks.firstOrNull()?.blobRemoteId,
                telegramManifestRemoteId = null,
                telegramChunkRemoteIds = uploadedChunks.map { it.blobRemoteId },
                chunkCount = uploadedChunks.size,
                createdAtMillis = createdAt
            )
            var uploadedPlaybackProxy: EncryptedPreviewDerivative? = null
            // The playback proxy is uploaded only when preview generation produced a playback
            // video. If the proxy upload fails, the manifest is built without one.
            val playbackVideo = previewDerivatives?.videoDerivatives?.playbackVideo
            if (playbackVideo != null) {
                publishProgress(
                    onProgress = onProgress,
                    pickedDocument = pickedDocument,
                    totalChunksForProgress = totalChunksForProgress,
                    expectedPlaintextBytes = expectedPlaintextBytes,
                    expectedEncryptedBytes = expectedEncryptedBytes,
                    stage = TransferStage.Finalizing,
                    completedChunks = uploadedChunks.size,
                    processedBytes = record.encryptedSize,
                    overallFraction = transferOverallFraction(
                        expectedPlaintextBytes = expectedPlaintextBytes,
                        expectedEncryptedBytes = expectedEncryptedBytes,
                        processedPlaintextBytes = processedPlaintextBytes,
                        finalizedEncryptedBytes = encryptedBytesTotal,
                        finalizingProcessedBytes = 0L
                    )
                )
                uploadedPlaybackProxy = runCatching {
                    repository.encryptAndUploadDerivativeFile(
                        itemId = itemId,
                        sourceFile = playbackVideo,
                        mimeType = "video/mp4",
                        secretKey = vaultKey
                    )
                }.getOrNull()
            }
            val manifestMeasurement = TransferBenchmarkTelemetry.start(
                context = repository.context,
                stage = TransferBenchmarkStage.Manifest,
                chunks = uploadedChunks.size
            )
            val encryptedManifest = EncryptedManifestBuilder.build(
                record = record,
                chunks = uploadedChunks,
                playbackProxy = uploadedPlaybackProxy
            )
            val manifestFile = File(outputDir, "manifest.json")
            manifestFile.writeText(encryptedManifest)
            // Finalizing progress scales to the larger of finalizingBytesForProgress and the
            // manifest file's size.
            val manifestFinalizingTotalBytes = max(
                finalizingBytesForProgress(expectedEncryptedBytes),
                manifestFile.length()
            )
            publishProgress(
                onProgress = onProgress,
                pickedDocument = pickedDocument,
                totalChunksForProgress = totalChunksForProgress,
                expectedPlaintextBytes = expectedPlaintextBytes,
                expectedEncryptedBytes = expectedEncryptedBytes,
                stage = TransferStage.Finalizing,
                completedChunks = uploadedChunks.size,
                processedBytes = record.encryptedSize,
                overallFraction = transferOverallFraction(
                    expectedPlaintextBytes = expectedPlaintextBytes,
                    expectedEncryptedBytes = expectedEncryptedBytes,
                    processedPlaintextBytes = processedPlaintextBytes,
                    finalizedEncryptedBytes = encryptedBytesTotal,
                    finalizingProcessedBytes = 0L
                )
            )
            // Uploads the manifest file as an object with no part index, carrying the manifest
            // JSON. Its progress callback maps the upload onto the finalizing share: with 10 MiB
            // expected encrypted bytes that share is 524,288 bytes, so sending half the manifest
            // adds half of the 4% finalizing weight.
            val result = repository.telegramRepository.uploadEncryptedObject(
                TelegramUploadRequest(
                    driveItemId = itemId,
                    encryptedBlob = manifestFile,
                    encryptedManifestJson = encryptedManifest,
                    partIndex = null,
                    totalParts = uploadedChunks.size,
                    onUploadProgress = { finalizingProcessedBytes, finalizingTotalBytes ->
                        val totalBytes = max(finalizingTotalBytes, manifestFile.length().coerceAtLeast(1L))
                        val scaledFinalizingBytes = finalizingProcessedBytes
                            .coerceIn(0L, totalBytes)
                            .let { processed ->
                                val fraction = processed.toFloat() / totalBytes.toFloat()
                                (fraction * manifestFinalizingTotalBytes).toLong()
                            }
                        publishProgress(
                            onProgress = onProgress,
                            pickedDocument = pickedDocument,
                            totalChunksForProgress = totalChunksForProgress,
                            expectedPlaintextBytes = expectedPlaintextBytes,
                            expectedEncryptedBytes = expectedEncryptedBytes,
                            stage = TransferStage.Finalizing,
                            completedChunks = uploadedChunks.size,
                            processedBytes = record.encryptedSize + finalizingProcessedBytes,
                            overallFraction = transferOverallFraction(
                                expectedPlaintextBytes = expectedPlaintextBytes,
                                expectedEncryptedBytes = expectedEncryptedBytes,
                                processedPlaintextBytes = processedPlaintextBytes,
                                finalizedEncryptedBytes = encryptedBytesTotal,
                                finalizingProcessedBytes = scaledFinalizingBytes
                            )
                        )
                    }
                )
            )
            val uploadFailure = result.exceptionOrNull()
            return if (uploadFailure == null) {
                val manifestUploadResult: TelegramUploadResult = result.getOrThrow()
                val manifest = TelegramRemoteManifest(
                    remoteId = manifestUploadResult.manifestRemoteId,
                    encryptedManifestJson = encryptedManifest,
                    createdAtMillis = System.currentTimeMillis()
                )
                // On success the original is registered as a local copy, and the parsed manifest
                // enters the caches and the master index queue. The item then goes to the front of
                // the stored drive index, replacing any older entry with the same id. If the
                // uploaded manifest fails to parse, only the registration happens and the result
                // is still a success.
                repository.localOriginalRegistry.register(itemId, uri, finalMetadata)
                repository.parseRemoteManifest(manifest)?.let { parsedManifest ->
                    val source = RemoteManifestSource(
                        remote = manifest,
                        manifest = parsedManifest
                    )
                    repository.mergeRemoteManifestSourceCache(listOf(source))
                    repository.scheduleRemoteMasterIndexRefresh(source)
                    repository.manifestToDriveItem(
                        manifest = parsedManifest,
                        metadataEncryptor = MetadataEncryptor(AesGcmCryptoEngine(key = vaultKey))
                    )?.let { item ->
                        repository.saveDriveIndexCache(
                            (listOf(item) + repository.loadDriveIndexCache().filterNot { it.id == item.id })
                                .sortedByDescending { it.metadata.createdAtMillis }
                        )
                    }
                }
                manifestMeasurement?.end(
                    bytes = manifestFile.length(),
                    chunks = uploadedChunks.size,
                    detail = "ok=true"
                )
                publishProgress(
                    onProgress = onProgress,
                    pickedDocument = pickedDocument,
                    totalChunksForProgress = totalChunksForProgress,
                    expectedPlaintextBytes = expectedPlaintextBytes,
                    expectedEncryptedBytes = expectedEncryptedBytes,
                    stage = TransferStage.Finalizing,
                    completedChunks = uploadedChunks.size,
                    processedBytes = record.encryptedSize + manifestFile.length(),
                    overallFraction = 1f
                )
                TransferResult(
                    ok = true,
                    message = "Uploaded ${pickedDocument.displayName} to ${repository.folderNameForId(selectedFolderId)}."
                )
            } else {
                manifestMeasurement?.end(
                    bytes = manifestFile.length(),
                    chunks = uploadedChunks.size,
                    detail = "ok=false"
                )
                // The playback proxy is useless without a manifest, so its chunks are removed best-effort.
                val orphanMessageIds = listOfNotNull(
                    uploadedPlaybackProxy?.chunks?.map { it.blobRemoteId }
                ).flatten().filter { it.isNotBlank() }
                if (orphanMessageIds.isNotEmpty()) {
                    runCatching {
                        repository.telegramRepository.deleteEncryptedObjects(orphanMessageIds)
                    }
                }
                TransferResult(
                    ok = false,
                    message = "Telegram manifest upload failed. Uploaded chunks were kept for repair; retry will rebuild the manifest, cancel will remove them: ${uploadFailure.message ?: "TDLib unavailable."}"
                )
            }.also {
                // Scratch files, and the video derivative folder when present, are deleted on both
                // branches after the result is built.
                cleanupTemporaryFiles()
            }
        } catch (failure: Throwable) {
            // Anything thrown outside the chunk pipeline's own catch still removes the scratch
            // files before it propagates.
            cleanupTemporaryFiles()
            throw failure
        }
    }

    // Part numbers are shown 1-based, so partIndex 0 reads as part 1.
    private fun Throwable.toUploadFailureResult(): TransferResult = when (this) {
        is ChunkUploadException -> TransferResult(
            ok = false,
            message = "Telegram file upload failed at part ${partIndex + 1}. Only that chunk was retried; nothing was saved to a device-only index: ${cause?.message ?: "TDLib unavailable."}"
        )
        else -> TransferResult(false, message ?: "Upload failed.")
    }
}

/**
 * Returns at least 256 KiB, or one twentieth of the expected encrypted size if larger, so 10 MiB
 * expected gives 524,288 bytes.
 */
private fun finalizingBytesForProgress(expectedEncryptedBytes: Long): Long =
    max(256L * 1024L, expectedEncryptedBytes / 20L)

// Encryption, upload and finalizing are weighted 8%, 88% and 4% of the overall progress.
private fun transferOverallFraction(
    expectedPlaintextBytes: Long,
    expectedEncryptedBytes: Long,
    processedPlaintextBytes: Long,
    finalizedEncryptedBytes: Long,
    finalizingProcessedBytes: Long
): Float {
    // Each part divides by a total of at least 1, so zero or unknown sizes never divide by zero.
    // With an unknown plaintext size, the processed count is its own total. For example, 1000 of
    // 1000 plaintext bytes, 549 of 1099 encrypted bytes and no finalizing gives 0.08 + 0.88 *
    // 0.4995, about 0.52.
    val totalPlaintextBytes = expectedPlaintextBytes
        .takeIf { it > 0L }
        ?: max(processedPlaintextBytes, 1L)
    val totalEncryptedBytes = max(
        expectedEncryptedBytes,
        max(finalizedEncryptedBytes, 1L)
    )
    val totalFinalizingBytes = finalizingBytesForProgress(expectedEncryptedBytes)
    val encryptFraction = processedPlaintextBytes
        .coerceIn(0L, totalPlaintextBytes)
        .toFloat() / totalPlaintextBytes.toFloat()
    val uploadFraction = finalizedEncryptedBytes
        .coerceIn(0L, totalEncryptedBytes)
        .toFloat() / totalEncryptedBytes.toFloat()
    val finalizeFraction = finalizingProcessedBytes
        .coerceIn(0L, totalFinalizingBytes)
        .toFloat() / totalFinalizingBytes.toFloat()
    return (
        encryptFraction * 0.08f +
            uploadFraction * 0.88f +
            finalizeFraction * 0.04f
        ).coerceIn(0f, 1f)
}

/**
 * Builds one TransferProgress snapshot. totalBytes is the largest of the plaintext, encrypted and
 * processed counts, so processed never exceeds it, and totalChunks is at least 1.
 */
private fun publishProgress(
    onProgress: (TransferProgress) -> Unit,
    pickedDocument: PickedDocumentMetadata,
    totalChunksForProgress: Int,
    expectedPlaintextBytes: Long,
    expectedEncryptedBytes: Long,
    stage: TransferStage,
    completedChunks: Int,
    processedBytes: Long,
    overallFraction: Float?
) {
    onProgress(
        TransferProgress(
            fileName = pickedDocument.displayName,
            stage = stage,
            completedChunks = completedChunks.coerceAtLeast(0),
            totalChunks = totalChunksForProgress.coerceAtLeast(1),
            processedBytes = processedBytes.coerceAtLeast(0L),
            totalBytes = max(
                expectedPlaintextBytes,
                max(expectedEncryptedBytes, processedBytes)
            ).coerceAtLeast(0L),
            overallFraction = overallFraction
        )
    )
}

/**
 * Sums the latest encrypted byte count stored for each chunk index.
 */
internal fun uploadedBytesSoFar(chunkEncryptedBytesByIndex: ConcurrentHashMap<Int, Long>): Long =
    chunkEncryptedBytesByIndex.values.sum()

// Chunk workers report progress concurrently, so publishing is serialized on the shared lock.
internal fun publishPipelineProgress(
    encryptedPlaintextBytes: AtomicLong,
    progressLock: Any,
    uploadedBytesByChunk: ConcurrentHashMap<Int, Long>,
    plaintextTotalBytes: Long,
    encryptedBytesPlanned: Ref.LongRef,
    onProgress: (TransferProgress) -> Unit,
    pickedMetadata: PickedDocumentMetadata,
    totalChunks: Ref.IntRef,
    stage: TransferStage,
    completedChunks: Int,
    encryptedBytesUploaded: Long,
    plaintextBytesSoFar: Long = encryptedPlaintextBytes.get(),
    uploadedEncryptedBytes: Long = uploadedBytesSoFar(uploadedBytesByChunk)
) {
    // Default arguments are evaluated at the call, before this lock is taken, so two callers may
    // publish in a different order from the one in which their counts were read.
    synchronized(progressLock) {
        publishProgress(
            onProgress = onProgress,
            pickedDocument = pickedMetadata,
            totalChunksForProgress = totalChunks.element,
            expectedPlaintextBytes = plaintextTotalBytes,
            expectedEncryptedBytes = encryptedBytesPlanned.element,
            stage = stage,
            completedChunks = completedChunks,
            processedBytes = encryptedBytesUploaded,
            overallFraction = transferOverallFraction(
                expectedPlaintextBytes = plaintextTotalBytes,
                expectedEncryptedBytes = encryptedBytesPlanned.element,
                processedPlaintextBytes = plaintextBytesSoFar,
                finalizedEncryptedBytes = uploadedEncryptedBytes,
                finalizingProcessedBytes = 0L
            )
        )
    }
}

/**
 * Orders chunks by ascending index; chunks with equal indexes compare as equal.
 */
internal class StreamingSessionChunkIndexComparator : Comparator<RemoteManifestChunk> {
    override fun compare(a: RemoteManifestChunk, b: RemoteManifestChunk): Int {
        return compareValues(a.index, b.index)
    }
}
