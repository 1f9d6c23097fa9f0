package com.zallaro.data.transfer

import android.content.Context
import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.MetadataEncryptor
import com.zallaro.data.secure.SecureStorage
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.streaming.StreamingChunkStore
import com.zallaro.data.telegram.TelegramRepository
import com.zallaro.data.transfer.upload.ChunkWorker
import com.zallaro.data.transfer.upload.RetryManager
import com.zallaro.data.transfer.upload.TelegramUploadClient
import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveItem
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject

class TransferRepository(
    internal val context: Context,
    internal val vaultRepository: VaultRepository,
    private val secureStorage: SecureStorage,
    internal val telegramRepository: TelegramRepository,
    private val streamingChunkStore: StreamingChunkStore
) {
    /**
     * SupervisorJob keeps one failed background job from cancelling the others launched in this
     * scope.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val previewLocks = mutableMapOf<String, Mutex>()
    internal val remoteManifestCache = ConcurrentHashMap<String, RemoteDriveManifest>()
    internal val remoteManifestSourceCache = ConcurrentHashMap<String, RemoteManifestSource>()
    private val pendingMasterIndexSources = ConcurrentHashMap<String, RemoteManifestSource>()
    private val masterIndexRefreshMutex = Mutex()
    private val masterIndexScheduleLock = Any()
    private var masterIndexRefreshJob: Job? = null
    private var cachedDriveIndexRefreshJob: Job? = null
    private var remoteMasterIndexRemoteId: String? = null
    private val chunkWorker = ChunkWorker(
        telegramUploadClient = TelegramUploadClient(telegramRepository),
        retryManager = RetryManager()
    )
    /**
     * At most 12 permits exist, so no more than 12 holders of this semaphore run at once.
     */
    internal val globalUploadPermits = Semaphore(MAX_GLOBAL_UPLOAD_WORKERS)
    private val secureRandom = SecureRandom()
    internal val localOriginalRegistry = LocalOriginalRegistry(context, secureStorage, vaultRepository)

    suspend fun listDriveFolders(items: List<DriveItem>): List<DriveFolder> = withContext(Dispatchers.IO) {
        mergeFolders(items)
    }

    suspend fun createDriveFolder(name: String): DriveFolder = withContext(Dispatchers.IO) {
        val safeName = sanitizeFolderName(name)
        val custom = loadCustomFolders()
        val folder = DriveFolder(id = "folder:$safeName", name = safeName)
        // Names match case-insensitively, so "photos" returns the existing "Photos" folder instead
        // of storing a second entry. Virtual folders take precedence over custom ones.
        if (virtualFolders().any { it.name.equals(safeName, ignoreCase = true) } ||
            custom.any { it.name.equals(safeName, ignoreCase = true) }
        ) return@withContext virtualFolders().find { it.name.equals(safeName, ignoreCase = true) }
            ?: custom.first { it.name.equals(safeName, ignoreCase = true) }
        // While the vault is open, the folder list is kept as an encrypted blob bound to
        // DRIVE_FOLDERS_AD. Otherwise it is kept as a JSON string preference.
        if (vaultRepository.isVaultOpen()) {
            val json = JSONArray(secureStorage.decryptBytes(secureStorage.loadBytesOrNull(DRIVE_FOLDERS_KEY, DRIVE_FOLDERS_AD) ?: "[]".toByteArray(), DRIVE_FOLDERS_AD).toString(Charsets.UTF_8))
            json.put(JSONObject().put("id", folder.id).put("name", folder.name))
            secureStorage.saveBytes(DRIVE_FOLDERS_KEY, secureStorage.encryptBytes(json.toString().toByteArray(), DRIVE_FOLDERS_AD), DRIVE_FOLDERS_AD)
        } else {
            val json = JSONArray(secureStorage.getString(PREF_ENCRYPTED_DRIVE_FOLDERS, "[]"))
            json.put(JSONObject().put("id", folder.id).put("name", folder.name))
            secureStorage.putString(PREF_ENCRYPTED_DRIVE_FOLDERS, json.toString())
        }
        folder
    }

    suspend fun listCachedDriveItems(): List<DriveItem> = withContext(Dispatchers.IO) {
        loadDriveIndexCache()
    }

    suspend fun listDriveItems(maxManifests: Int? = null, forceRemote: Boolean = false): List<DriveItem> = withContext(Dispatchers.IO) {
        val vaultKey = vaultRepository.requireVaultSecretKey()
        val metadataEncryptor = MetadataEncryptor(AesGcmCryptoEngine(vaultKey))
        // A failed manifest load is thrown to the caller here. The background refresh returns
        // quietly instead.
        val manifestLoad = loadRemoteManifestSources(maxManifests).getOrThrow()
        replaceRemoteManifestSourceCache(manifestLoad.sources)
        val remoteItems = manifestLoad.sources.mapNotNull { manifestToDriveItem(it.manifest, metadataEncryptor) }
        // Newest first. On equal modifiedAt, a higher healthScore comes first, and a null score
        // counts as -1, so it sorts after any non-negative score.
        val mergedItems = remoteItems
            .sortedWith(compareByDescending<DriveItem> { it.modifiedAt }.thenByDescending { it.healthScore ?: -1 })

        // Only a full, non-forced listing rewrites the index cache. A listing capped by
        // maxManifests holds only a subset of the items.
        if (!forceRemote && maxManifests == null) {
            saveDriveIndexCache(mergedItems)
            // Items read from the master index are not uploaded again. A scan result is uploaded
            // when it is non-empty, or when the vault is backed by a remote account even if it is
            // empty.
            if (!manifestLoad.fromMasterIndex && (manifestLoad.sources.isNotEmpty() || vaultRepository.isCurrentVaultBackedByRemoteAccount())) {
                uploadRemoteMasterIndex(manifestLoad.sources)
            }
        }
        mergedItems
    }

    /**
     * Single-flight: a call made while a refresh is running does nothing. The lock guards the job
     * field against concurrent callers.
     */
    internal fun scheduleCachedDriveIndexRefresh() {
        synchronized(masterIndexScheduleLock) {
            val activeJob = cachedDriveIndexRefreshJob?.isActive == true
            if (activeJob) return
            cachedDriveIndexRefreshJob = backgroundScope.launch {
                try {
                    refreshDriveIndexCacheFromRemote()
                } finally {
                    // Clearing the field in finally, under the same lock, lets a later call start
                    // a new refresh even after this one failed or was cancelled.
                    synchronized(masterIndexScheduleLock) {
                        cachedDriveIndexRefreshJob = null
                    }
                }
            }
        }
    }

    /**
     * A load failure leaves the cache and the master index untouched.
     */
    private suspend fun refreshDriveIndexCacheFromRemote() {
        val manifestLoad = loadRemoteManifestSources(null).getOrNull() ?: return
        val metadataEncryptor = MetadataEncryptor(AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey()))
        replaceRemoteManifestSourceCache(manifestLoad.sources)
        val mergedItems = manifestLoad.sources
            .mapNotNull { manifestToDriveItem(it.manifest, metadataEncryptor) }
            .sortedByDescending { it.modifiedAt }
        saveDriveIndexCache(mergedItems)
        // Unlike listDriveItems, an empty scan result is never uploaded here.
        if (!manifestLoad.fromMasterIndex && manifestLoad.sources.isNotEmpty()) {
            uploadRemoteMasterIndex(manifestLoad.sources)
        }
    }

    companion object {
        private const val APP_EXPORT_FOLDER_NAME = "TeleNav"
        private const val DEFAULT_MIME_TYPE = "application/octet-stream"
        /**
         * 262144 bytes = 256 KiB.
         */
        private const val DOWNLOAD_COPY_BUFFER_BYTES = 262144
        private const val DRIVE_INDEX_CACHE_VERSION = 1
        private const val ENCRYPTED_CHUNK_OVERHEAD_BYTES = 33L
        /**
         * Encrypt 0.08 + upload 0.88 + finalizing 0.04 = 1.0 of the overall progress.
         */
        private const val ENCRYPT_PROGRESS_WEIGHT = 0.08f
        private const val FINALIZING_PROGRESS_DIVISOR = 20L
        private const val FINALIZING_PROGRESS_WEIGHT = 0.04f
        private const val HASH_COPY_BUFFER_BYTES = 262144
        private const val LEGACY_ENCRYPTED_BLOBS_DIR = "encrypted_blobs"
        private const val LEGACY_INDEX_PREFS = "encrypted_drive_index"
        /**
         * 86400000 ms = 24 hours.
         */
        private const val LOCAL_ORIGINAL_REVERIFY_INTERVAL_MS = 86400000L
        private const val MANIFEST_FORMAT = "telenav-encrypted-manifest"
        private const val MASTER_INDEX_FORMAT = "telenav-encrypted-master-index"
        private const val MASTER_INDEX_REFRESH_DEBOUNCE_MS = 3000L
        private const val MASTER_INDEX_REFRESH_SCAN_TIMEOUT_MS = 8000L
        private const val MASTER_INDEX_VERSION = 1
        private const val MAX_CACHED_DRIVE_INDEX_ITEMS = 2000
        private const val MAX_CACHED_THUMBNAIL_ITEMS = 200
        private const val MAX_CHUNK_UPLOAD_ATTEMPTS = 4
        private const val MAX_FOLDER_NAME_LENGTH = 48
        private const val MAX_GLOBAL_UPLOAD_WORKERS = 12
        /**
         * 43200000 ms = 12 hours.
         */
        private const val MAX_IMAGE_HD_CACHE_AGE_MS = 43200000L
        /**
         * 268435456 bytes = 256 MiB.
         */
        private const val MAX_IMAGE_HD_CACHE_BYTES = 268435456L
        /**
         * 536870912 bytes = 512 MiB.
         */
        private const val MAX_PREVIEW_ARTIFACT_SOURCE_BYTES = 536870912L
        /**
         * 327680 bytes = 320 KiB.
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
        private const val THUMBNAIL_MAX_EDGE = 720
        private const val UPLOAD_PROGRESS_WEIGHT = 0.88f
        /**
         * Retry delays stay between 0.7 s and 6 s.
         */
        private const val UPLOAD_RETRY_INITIAL_DELAY_MS = 700L
        private const val UPLOAD_RETRY_MAX_DELAY_MS = 6000L
        private const val VIDEO_THUMBNAIL_TIME_US = 250000L
        private val VIDEO_POSTER_FRACTIONS = listOf(0.12f, 0.36f, 0.6f, 0.84f)

        // Associated data bound to the encrypted folder list, drive index and remote master index.
        private val DRIVE_FOLDERS_AD = "telenav:drive-folders:v1".toByteArray(Charsets.UTF_8)
        private val DRIVE_INDEX_AD = "telenav:drive-index:v1".toByteArray(Charsets.UTF_8)
        private val MASTER_INDEX_AD = "telenav:remote-master-index:v1".toByteArray(Charsets.UTF_8)
    }
}
