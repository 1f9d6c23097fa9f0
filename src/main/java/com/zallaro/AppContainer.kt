/*
 * Builds one shared object graph from the application context: secure storage and the vault, the
 * Telegram client, the streaming cache, transfers and the upload queue. Properties initialize top
 * to bottom, so each object receives ones built above it; for example, the chunk store gets the
 * Telegram repository and is then handed to both the streaming cache and the transfer repository.
 * The wipe and cache-clearing methods fan out to these objects, and the recovery kit methods
 * connect content URIs to the vault repository.
 */
package com.zallaro

import android.content.Context
import android.net.Uri
import com.zallaro.data.secure.KeystoreManager
import com.zallaro.data.secure.SecureStorage
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.streaming.SmartStreamingCache
import com.zallaro.data.streaming.StreamingChunkStore
import com.zallaro.data.telegram.TdLibClientManager
import com.zallaro.data.telegram.TdLibTelegramRepository
import com.zallaro.data.telegram.TelegramRepository
import com.zallaro.data.transfer.TransferRepository
import com.zallaro.data.transfer.upload.UploadCoordinator
import com.zallaro.data.transfer.upload.UploadDatabase
import com.zallaro.data.transfer.upload.UploadForegroundService
import com.zallaro.data.transfer.upload.UploadNotificationManager
import com.zallaro.data.transfer.upload.UploadQueueManager
import com.zallaro.data.transfer.upload.UploadSessionStore
import java.io.File
import kotlinx.coroutines.runBlocking

class AppContainer(context: Context) {
    /**
     * Keeping the application context, rather than the one passed in, stops the container from
     * holding an activity's lifetime.
     */
    private val appContext = context.applicationContext

    private val secureStorage = SecureStorage(appContext)

    val vaultRepository = VaultRepository(secureStorage, KeystoreManager())

    val telegramRepository: TelegramRepository =
        TdLibTelegramRepository(TdLibClientManager(appContext), vaultRepository, secureStorage)

    /**
     * Kept private but shared: the streaming cache and the transfer repository receive this same
     * instance.
     */
    private val streamingChunkStore = StreamingChunkStore(appContext, telegramRepository)
    val streamingCache: SmartStreamingCache = SmartStreamingCache(appContext, streamingChunkStore)

    /** Alias of [streamingCache]. */
    val streamingDataSourceFactory: SmartStreamingCache = streamingCache

    val transferRepository: TransferRepository =
        TransferRepository(appContext, vaultRepository, secureStorage, telegramRepository, streamingChunkStore)

    private val uploadDatabase = UploadDatabase(appContext)
    private val uploadSessionStore = UploadSessionStore(uploadDatabase)
    private val uploadNotificationManager = UploadNotificationManager(appContext)
    private val uploadQueueManager = UploadQueueManager(
        context = appContext,
        transferRepository = transferRepository,
        sessionStore = uploadSessionStore,
        notificationManager = uploadNotificationManager
    )
    val uploadCoordinator: UploadCoordinator = UploadCoordinator(uploadQueueManager)

    /**
     * Runs after every property above it is initialized, so transferRepository already exists
     * here.
     */
    init {
        // Remove the legacy local drive index on startup.
        transferRepository.purgeLegacyLocalDriveIndex()
    }

    /**
     * Clears temporary transfers, the upload queue, the streaming cache, the vault and then both
     * TDLib directories. runBlocking holds the calling thread until the queue is cleared.
     */
    fun wipeAllLocalData() {
        transferRepository.wipeTemporaryTransferData()
        runBlocking {
            uploadCoordinator.clear()
        }
        streamingCache.clear()
        vaultRepository.wipeVault()

        // getDir creates the directory if it is absent, so deleteRecursively always has a target.
        val tdlibRoot = appContext.getDir("tdlib_database", Context.MODE_PRIVATE)
        tdlibRoot.deleteRecursively()

        val tdlibFilesRoot = appContext.getDir("tdlib_files", Context.MODE_PRIVATE)
        tdlibFilesRoot.deleteRecursively()
    }

    /**
     * Clears local cache and temporary data and returns the number of bytes freed.
     */
    suspend fun clearAllCache(): Long {
        // The result is the size before clearing minus the size after, clamped at zero. For
        // example, 500 bytes before and 120 after gives 380; if the size grows meanwhile, it gives
        // 0.
        val beforeBytes = cacheFootprintBytes()

        transferRepository.wipeTemporaryTransferData()
        streamingCache.clear()
        telegramRepository.clearLocalCache()

        // Skipped when no external cache directory is available. Otherwise the directory is
        // deleted and recreated, so later cache writes still find it.
        appContext.externalCacheDir?.let { external ->
            external.deleteRecursively()
            external.mkdirs()
        }

        return (beforeBytes - cacheFootprintBytes()).coerceAtLeast(0L)
    }

    fun startUploadForegroundService() {
        UploadForegroundService.start(appContext)
    }

    fun stopUploadForegroundService() {
        UploadForegroundService.stop(appContext)
    }

    fun exportRecoveryKit(destinationUri: Uri, recoveryPassword: CharArray) {
        val recoveryKitText = vaultRepository.exportRecoveryKit(recoveryPassword)
        // The kit text is built before the destination opens. A null stream raises
        // IllegalStateException.
        appContext.contentResolver.openOutputStream(destinationUri, "w")?.use { stream ->
            stream.write(recoveryKitText.toByteArray(Charsets.UTF_8))
        } ?: error("Could not open the recovery kit destination.")
    }

    fun importRecoveryKit(
        sourceUri: Uri,
        recoveryPassword: CharArray,
        newVaultPassword: CharArray
    ) {
        // Reads the whole kit as UTF-8 text. A null stream raises IllegalStateException before the
        // vault repository is called.
        val recoveryKitText = appContext.contentResolver.openInputStream(sourceUri)?.use { stream ->
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } ?: error("Could not open the selected recovery kit.")
        vaultRepository.importRecoveryKit(recoveryKitText, recoveryPassword, newVaultPassword)
    }

    /**
     * listOfNotNull drops the external cache directory when it is null. The other two directories
     * are always summed.
     */
    private fun cacheFootprintBytes(): Long =
        listOfNotNull(
            appContext.cacheDir,
            appContext.externalCacheDir,
            appContext.getDir("tdlib_files", Context.MODE_PRIVATE)
        ).sumOf { directorySizeBytes(it) }

    /**
     * Returns 0 for a missing path and the length of a single file. For a directory, it walks all
     * nested files; any negative length counts as 0.
     */
    private fun directorySizeBytes(directory: File): Long {
        if (!directory.exists()) return 0L
        if (directory.isFile) return directory.length().coerceAtLeast(0L)
        return directory.walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length().coerceAtLeast(0L) }
    }
}
