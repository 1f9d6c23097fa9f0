package com.zallaro.data.transfer

import android.content.Context
import android.net.Uri
import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.Hashing
import com.zallaro.data.crypto.models.EncryptedPayload
import com.zallaro.data.secure.SecureStorage
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.streaming.StreamingChunkStore
import com.zallaro.data.telegram.TelegramRepository
import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveItem
import com.zallaro.util.Base64Codec
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class TransferRepository internal constructor(
    internal val context: Context,
    internal val vaultRepository: VaultRepository,
    private val secureStorage: SecureStorage,
    internal val telegramRepository: TelegramRepository,
) {
    private val streamingChunkStore = StreamingChunkStore(context)
    internal val remoteManifestCache = ConcurrentHashMap<String, RemoteDriveManifest>()
    internal val remoteManifestSourceCache = ConcurrentHashMap<String, RemoteManifestSource>()
    private val pendingMasterIndexSources = ConcurrentHashMap<String, RemoteManifestSource>()
    private var remoteMasterIndexRemoteId: String? = null

    private fun hashContentUri(uri: Uri): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads 256 KiB at a time so large files are hashed without loading them whole.
        val buffer = ByteArray(256 * 1024)
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Could not open local original.")
        input.buffered().use { stream ->
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return Hashing.toHex(digest.digest())
    }

    /**
     * Clears the cached drive index and deletes temporary transfer, preview
     * and scan data from local storage.
     */
    fun wipeTemporaryTransferData() {
        // Also resets the in-memory manifest caches and remembered master index id, not just
        // files.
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

    fun purgeLegacyLocalDriveIndex() {
        val prefs = context.getSharedPreferences("encrypted_drive_index", Context.MODE_PRIVATE)
        // apply() writes asynchronously, so the cleared values may reach disk after this returns.
        prefs.edit().clear().apply()
        File(context.filesDir, "encrypted_blobs").deleteRecursively()
        File(context.cacheDir, "decrypted").deleteRecursively()
    }

    private fun clearDriveIndexCache() {
        remoteManifestCache.clear()
        remoteManifestSourceCache.clear()
        pendingMasterIndexSources.clear()
        remoteMasterIndexRemoteId = null
        // Only the index blob is removed; the encrypted folder list stays.
        secureStorage.remove("drive_index_nonce", "drive_index_ciphertext")
    }

    private fun mergeFolders(items: List<DriveItem>): List<DriveFolder> {
        val saved = loadSavedFolders()
        // The built-in folder is seeded first so it exists even when nothing is saved and no item
        // refers to it.
        val byId = linkedMapOf("telegram:saved_messages" to DriveFolder("telegram:saved_messages", "Saved Messages"))
        saved.forEach { byId[it.id] = it }
        items.forEach { item ->
            val folderId = item.metadata.folderId.ifBlank { "telegram:saved_messages" }
            // putIfAbsent keeps a saved folder's name over the one derived from its id.
            byId.putIfAbsent(folderId, DriveFolder(folderId, folderNameForId(folderId)))
        }
        // False sorts before true, so the built-in folder comes first and the rest follow by
        // case-insensitive name.
        return byId.values.sortedWith(compareBy<DriveFolder> { it.id != "telegram:saved_messages" }.thenBy { it.name.lowercase() })
    }

    internal fun loadSavedFolders(): List<DriveFolder> {
        if (!vaultRepository.isSetup()) return emptyList()
        val nonce = secureStorage.getString("drive_folders_nonce") ?: return emptyList()
        val ciphertext = secureStorage.getString("drive_folders_ciphertext") ?: return emptyList()
        // Any decryption or JSON failure yields an empty list rather than an error.
        return runCatching {
            val engine = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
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
                    // Entries with a blank id or name are skipped.
                    if (id.isNotBlank() && name.isNotBlank()) add(DriveFolder(id, name))
                }
            }
        }.getOrDefault(emptyList())
    }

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
        // Nonce and ciphertext are stored under separate keys; the load functions return empty if
        // either is missing.
        secureStorage.putString("drive_folders_nonce", Base64Codec.encode(encrypted.nonce))
        secureStorage.putString("drive_folders_ciphertext", Base64Codec.encode(encrypted.ciphertext))
    }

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
                    // Entries that are not objects or fail conversion are skipped, not fatal.
                    items.optJSONObject(index)?.toCachedDriveItem()?.let(::add)
                }
            }.sortedByDescending { it.metadata.createdAtMillis }
        }.getOrDefault(emptyList())
    }

    internal fun saveDriveIndexCache(items: List<DriveItem>) {
        var thumbnailItems = 0
        val itemArray = JSONArray()
        // Only the first 200 items with a preview keep their thumbnail in the cache.
        items.take(2_000).forEach { item ->
            val keepThumbnail =
                item.metadata.previewBytesBase64.isNotBlank() && thumbnailItems < 200
            // Counts only kept thumbnails, so items without a preview do not use up the 200 slots.
            if (keepThumbnail) thumbnailItems++
            itemArray.put(item.toCacheJson(keepThumbnail))
        }
        val root = JSONObject()
            .put("version", 1)
            .put("updated_at_millis", System.currentTimeMillis())
            .put("items", itemArray)
        val engine = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
        val encrypted = engine.encrypt(root.toString().encodeToByteArray(), DRIVE_INDEX_AD)
        secureStorage.putString("drive_index_nonce", Base64Codec.encode(encrypted.nonce))
        secureStorage.putString("drive_index_ciphertext", Base64Codec.encode(encrypted.ciphertext))
    }

    private suspend fun loadRemoteManifestSources(maxManifests: Int? = null): Result<RemoteManifestLoad> {
        val span = TransferBenchmarkTelemetry.start(
            context = context,
            stage = TransferBenchmarkStage.IndexRefresh,
            note = if (maxManifests == null) "mode=full" else "mode=partial limit=$maxManifests",
        )
        // Only a full load tries the pinned master index; a partial load always lists manifests so
        // the limit applies.
        if (maxManifests == null) {
            telegramRepository.getPinnedEncryptedIndex().getOrNull()?.let { pinnedIndex ->
                parseRemoteMasterIndex(pinnedIndex).getOrNull()?.let { indexResult ->
                    remoteMasterIndexRemoteId = indexResult.indexRemoteId
                    // Returns early on success; if fetching or parsing the pinned index fails, the
                    // code falls through to listing manifests.
                    return Result.success(indexResult).also {
                        span?.end(
                            itemCount = indexResult.sources.size,
                            note = "source=master_index",
                        )
                    }
                }
            }
        }
        return telegramRepository.listEncryptedManifests(maxManifests = maxManifests)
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
                    itemCount = result.getOrNull()?.sources?.size,
                    note = "source=saved_messages ok=${result.isSuccess}",
                )
            }
    }

    companion object {
        // Associated data binding each encrypted blob to its purpose.
        private val DRIVE_FOLDERS_AD = "drive_folders".encodeToByteArray()
        /**
         * Using one label's blob with the other label fails AES-GCM authentication, and the load
         * functions then return empty.
         */
        private val DRIVE_INDEX_AD = "drive_index".encodeToByteArray()
    }
}
