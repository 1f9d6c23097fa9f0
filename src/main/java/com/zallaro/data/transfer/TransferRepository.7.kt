package com.zallaro.data.transfer

import android.content.Context
import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.models.EncryptedPayload
import com.zallaro.data.secure.VaultRepository
import com.zallaro.data.telegram.TelegramRemoteIndex
import com.zallaro.data.telegram.TelegramRemoteManifest
import com.zallaro.data.telegram.TelegramRepository
import com.zallaro.util.Base64Codec
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

// Parses and uploads the encrypted master index and schedules its debounced refresh.
class TransferRepository(
    private val context: Context,
    private val vaultRepository: VaultRepository,
    private val telegramRepository: TelegramRepository,
    private val backgroundScope: CoroutineScope,
    private val remoteManifestSourceCache: ConcurrentHashMap<String, RemoteManifestSource>,
    private val pendingMasterIndexSources: ConcurrentHashMap<String, RemoteManifestSource>,
    private val masterIndexRefreshMutex: Mutex,
    private val masterIndexScheduleLock: Any,
) {
    companion object {
    }

    private var remoteMasterIndexRemoteId: String? = null
    private var masterIndexRefreshJob: Job? = null

    private fun parseRemoteMasterIndex(remoteIndex: TelegramRemoteIndex): Result<RemoteManifestLoad> {
        return runCatching {
            val json = JSONObject(remoteIndex.encryptedIndexJson)
            require(json.optString("format") == "telenav-encrypted-master-index") { "Not a TeleNav master index." }
            val payloadJson = json.getJSONObject("payload")
            val payload = EncryptedPayload(
                version = payloadJson.getInt("version"),
                nonce = Base64Codec.decode(payloadJson.getString("nonce")),
                ciphertext = Base64Codec.decode(payloadJson.getString("ciphertext")),
            )
            val vaultSecret = vaultRepository.requireVaultSecretKey()
            // The associated data must match what was used at encryption, or GCM authentication
            // fails and the whole parse returns a failure.
            val bytes = AesGcmCryptoEngine(vaultSecret).decrypt(payload, MASTER_INDEX_AD)
            val masterIndex = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing version counts as 0.
            require(masterIndex.optInt("version", 0) <= 1) { "Unsupported master index version." }

            val sourcesJson = masterIndex.optJSONArray("manifests") ?: JSONArray()
            val sources = buildList {
                for (index in 0 until sourcesJson.length()) {
                    val entry = sourcesJson.optJSONObject(index) ?: continue
                    val remoteManifest = TelegramRemoteManifest(
                        remoteId = entry.optString("remote_id"),
                        encryptedManifestJson = entry.optString("encrypted_manifest_json"),
                        createdAtMillis = entry.optLong("created_at_millis", remoteIndex.createdAtMillis),
                    )
                    // Incomplete or unparseable entries are skipped instead of failing the whole
                    // index.
                    if (remoteManifest.remoteId.isBlank() || remoteManifest.encryptedManifestJson.isBlank()) continue
                    val manifest = parseRemoteManifest(remoteManifest) ?: continue
                    add(RemoteManifestSource(remoteManifest = remoteManifest, manifest = manifest))
                }
            }.let(::dedupeManifestSources)
            RemoteManifestLoad(
                sources = sources,
                masterIndexRemoteId = remoteIndex.remoteId,
                masterIndexLoaded = true,
            )
        }
    }
    internal fun scheduleRemoteMasterIndexRefresh(uploadedSource: RemoteManifestSource) {
        // The source is queued before the lock is taken. A drain loop that already saw an empty
        // queue has cleared its job, so this call starts a new one. Otherwise the loop picks the
        // source up on its next pass. A later upload with the same record id replaces the queued
        // one.
        pendingMasterIndexSources[uploadedSource.manifest.record.id] = uploadedSource
        synchronized(masterIndexScheduleLock) {
            val currentJob = masterIndexRefreshJob
            // This covers both no job yet and a finished or cancelled job.
            if (currentJob?.isActive != true) {
                masterIndexRefreshJob = backgroundScope.launch {
                    drainDebouncedMasterIndexRefreshes()
                }
            }
        }
    }

    // Batches pending uploads after a short delay until no more sources are queued.
    private suspend fun drainDebouncedMasterIndexRefreshes() {
        while (true) {
            // Uploads arriving within this 3 s window are merged into one index upload.
            delay(3_000)
            val batch = pendingMasterIndexSources.values.toList()
            if (batch.isNotEmpty()) {
                batch.forEach { source ->
                    pendingMasterIndexSources.remove(source.manifest.record.id)
                }
                masterIndexRefreshMutex.withLock {
                    // A failed refresh is discarded so the loop keeps draining. Its batch has
                    // already left the queue and is not queued again.
                    runCatching {
                        refreshRemoteMasterIndexAfterUpload(batch)
                    }
                }
            }

            // The emptiness check and clearing the job share the scheduling lock. A source queued
            // at the same moment therefore either keeps this loop running or starts a fresh job,
            // and is never stranded.
            synchronized(masterIndexScheduleLock) {
                if (pendingMasterIndexSources.isEmpty()) {
                    masterIndexRefreshJob = null
                    return
                }
            }
        }
    }

    private suspend fun refreshRemoteMasterIndexAfterUpload(uploadedSources: List<RemoteManifestSource>) {
        val cachedSources = remoteManifestSourceCache.values.toList()
        // With an empty cache the existing index gets 8 s to load. On timeout the new index is
        // built from the uploaded sources alone.
        val existingSources = cachedSources.ifEmpty {
            withTimeoutOrNull(8_000) {
                loadExistingManifestSources()
            } ?: emptyList()
        }
        val nextSources = mergeManifestSources(existingSources, uploadedSources)

        uploadRemoteMasterIndex(nextSources)
    }

    private suspend fun uploadRemoteMasterIndex(sources: List<RemoteManifestSource>): Result<TelegramRemoteIndex> {
        val uploadDir = File(context.cacheDir, "telegram_master_index_uploads").apply { mkdirs() }
        val indexFile = File(uploadDir, "master-index.json")
        val span = TransferBenchmarkTelemetry.start(
            context = context,
            stage = TransferBenchmarkStage.IndexRefresh,
            totalItems = sources.size,
            details = "mode=upload",
        )

        return try {
            indexFile.writeText(encryptedMasterIndexJson(dedupeManifestSources(sources)), Charsets.UTF_8)
            val uploadResult = telegramRepository.uploadEncryptedIndex(
                encryptedIndexFile = indexFile,
                existingRemoteId = remoteMasterIndexRemoteId,
            )
            if (uploadResult.isSuccess) {
                // On failure the previous remote id is kept, so the next upload still targets the
                // existing index.
                remoteMasterIndexRemoteId = uploadResult.getOrThrow().remoteId
            }
            span?.end(
                bytes = indexFile.length(),
                items = sources.size,
                details = "mode=upload ok=${uploadResult.isSuccess}",
            )
            uploadResult
        } finally {
            indexFile.delete()
            uploadDir.deleteRecursively()
        }
    }

}
