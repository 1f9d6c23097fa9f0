/*
 * Keeps an encrypted map from drive item IDs to local document URIs, so that a file's local
 * original can be reused while it still matches the drive metadata. Every public call reads the
 * whole map from secure storage and decrypts it with the vault key. Calls that change it then
 * re-encrypt and write the whole map back, so nothing is cached between calls. register adds or
 * replaces an entry; findVerified checks the document's current size and modification time;
 * markVerified and markStale record the outcome. Nothing is read or written unless the vault is
 * set up, and clear deletes the stored map.
 */
package com.zallaro.data.transfer

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.models.EncryptedPayload
import com.zallaro.data.secure.SecureStorage
import com.zallaro.data.secure.VaultRepository
import com.zallaro.domain.models.DriveFileMetadata
import com.zallaro.util.Base64Codec
import org.json.JSONArray
import org.json.JSONObject

class LocalOriginalRegistry(
    private val context: Context,
    private val secureStorage: SecureStorage,
    private val vaultRepository: VaultRepository
) {
    /**
     * Replaces any earlier entry for the ID with verifiedAtMillis 0 and stale false, so the entry
     * counts as unverified until markVerified is called. Negative sizes or times from the metadata
     * are stored as 0. Blank IDs and a missing vault are ignored silently.
     */
    fun register(driveItemId: String, sourceUri: Uri, metadata: DriveFileMetadata) {
        if (driveItemId.isBlank() || !vaultRepository.isSetup()) return
        val records = loadRecords().toMutableMap()
        records[driveItemId] = LocalOriginalRecord(
            driveItemId = driveItemId,
            sourceUri = sourceUri.toString(),
            mimeType = metadata.mimeType,
            sizeBytes = metadata.originalSize.coerceAtLeast(0L),
            modifiedAtMillis = metadata.modifiedAtMillis.coerceAtLeast(0L),
            contentSha256Hex = metadata.contentSha256Hex,
            verifiedAtMillis = 0L,
            stale = false
        )
        saveRecords(records)
    }

    /**
     * Returns Miss when there is no entry, Stale when the entry is flagged or the document no
     * longer matches, and Hit otherwise. Each mismatch also saves the stale flag, so later lookups
     * return Stale("stale") without opening the document again.
     */
    fun findVerified(driveItemId: String, metadata: DriveFileMetadata): LocalOriginalLookup {
        val existing = loadRecords()[driveItemId] ?: return LocalOriginalLookup.Miss
        if (existing.stale) return LocalOriginalLookup.Stale(existing, "stale")
        val sourceUri = Uri.parse(existing.sourceUri)
        val documentMetadata = readDocumentMetadata(context, sourceUri)
            ?: return markStaleAndReturn(existing, "unreadable")
        // An expected size of 0 skips the size check. For example, an expected 4096 against a
        // document of 4095 gives Stale("size").
        val expectedSize = metadata.originalSize.coerceAtLeast(0L)
        if (expectedSize > 0L && documentMetadata.sizeBytes != expectedSize) {
            return markStaleAndReturn(existing, "size")
        }
        // Runs only when both times are known (above 0). A stored 1000 against a document's 2000
        // marks the entry stale, while a stored 0 against 2000 passes.
        if (
            existing.modifiedAtMillis > 0L &&
            documentMetadata.modifiedAtMillis > 0L &&
            existing.modifiedAtMillis != documentMetadata.modifiedAtMillis
        ) {
            return markStaleAndReturn(existing, "modified")
        }
        // The Hit carries the current drive metadata, but this copy is not saved; only
        // markVerified writes a verified time.
        val updated = existing.copy(
            mimeType = metadata.mimeType,
            sizeBytes = expectedSize,
            contentSha256Hex = metadata.contentSha256Hex
        )
        return LocalOriginalLookup.Hit(updated, sourceUri)
    }

    /**
     * Also clears the stale flag; updateRecord ignores unknown IDs.
     */
    fun markVerified(driveItemId: String) {
        updateRecord(driveItemId) { record ->
            record.copy(verifiedAtMillis = System.currentTimeMillis(), stale = false)
        }
    }

    fun markStale(driveItemId: String) {
        updateRecord(driveItemId) { record -> record.copy(stale = true) }
    }

    fun clear() {
        secureStorage.remove("local_originals_nonce", "local_originals_ciphertext")
    }

    private fun markStaleAndReturn(
        record: LocalOriginalRecord,
        reason: String
    ): LocalOriginalLookup.Stale {
        // Saves first, then returns a copy flagged stale, because the loaded record still holds
        // stale = false.
        markStale(record.driveItemId)
        return LocalOriginalLookup.Stale(record.copy(stale = true), reason)
    }

    /**
     * Loads, changes and saves the whole map; it does nothing when the ID is absent, so it never
     * creates entries.
     */
    private fun updateRecord(
        driveItemId: String,
        transform: (LocalOriginalRecord) -> LocalOriginalRecord
    ) {
        val records = loadRecords().toMutableMap()
        val existing = records[driveItemId] ?: return
        records[driveItemId] = transform(existing)
        saveRecords(records)
    }

    /**
     * A missing storage key, a failed decryption or malformed JSON all give an empty map instead
     * of an error, so every entry then looks missing to callers.
     */
    private fun loadRecords(): Map<String, LocalOriginalRecord> {
        if (!vaultRepository.isSetup()) return emptyMap()
        val nonce = secureStorage.getString("local_originals_nonce") ?: return emptyMap()
        val ciphertext = secureStorage.getString("local_originals_ciphertext") ?: return emptyMap()
        return runCatching {
            // The payload version is fixed at 1. The same associated data as saveRecords uses must
            // be passed here.
            val decrypted = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
                .decrypt(
                    EncryptedPayload(
                        1,
                        Base64Codec.decode(nonce),
                        Base64Codec.decode(ciphertext)
                    ),
                    LOCAL_ORIGINALS_AD
                )
            val root = JSONObject(decrypted.decodeToString())
            val array = root.optJSONArray("records") ?: JSONArray()
            buildMap {
                for (index in 0 until array.length()) {
                    // Drops entries that aren't objects or that lack an ID or URI; if an ID
                    // repeats, the last entry wins.
                    val item = array.optJSONObject(index)?.toLocalOriginalRecord() ?: continue
                    put(item.driveItemId, item)
                }
            }
        }.getOrDefault(emptyMap())
    }

    private fun saveRecords(records: Map<String, LocalOriginalRecord>) {
        if (!vaultRepository.isSetup()) return
        // Every save rewrites the whole map. Entries that were never verified have
        // verifiedAtMillis 0 and sort after every verified one.
        val recordsJson = JSONArray()
        // Keeps the most recently verified records up to the limit.
        records.values
            .sortedByDescending { it.verifiedAtMillis }
            .take(MAX_LOCAL_ORIGINALS)
            .forEach { recordsJson.put(it.toJson()) }
        val root = JSONObject()
            .put("version", LOCAL_ORIGINALS_VERSION)
            .put("updated_at_millis", System.currentTimeMillis())
            .put("records", recordsJson)
        // The nonce returned by encrypt is stored beside the ciphertext, and loadRecords needs
        // both keys present to decrypt.
        val encrypted = AesGcmCryptoEngine(vaultRepository.requireVaultSecretKey())
            .encrypt(root.toString().encodeToByteArray(), LOCAL_ORIGINALS_AD)
        secureStorage.putString("local_originals_nonce", Base64Codec.encode(encrypted.nonce))
        secureStorage.putString("local_originals_ciphertext", Base64Codec.encode(encrypted.ciphertext))
    }

    private companion object {
        private const val LOCAL_ORIGINALS_VERSION = 1
        private const val MAX_LOCAL_ORIGINALS = 2_000
        /**
         * Associated data passed to both encrypt and decrypt; the two must match for stored
         * records to load.
         */
        private val LOCAL_ORIGINALS_AD = "telenav:local-originals:v1".encodeToByteArray()
    }
}

// Returns size and modification time of a readable document, or null if it can't be opened or sized.
fun readDocumentMetadata(context: Context, uri: Uri): LocalOriginalDocumentMetadata? {
    // -1 marks an unknown size and 0 an unknown modification time.
    var size = -1L
    var modified = 0L
    val projection = arrayOf(OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED)
    runCatching {
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val modifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                if (modifiedIndex >= 0 && !cursor.isNull(modifiedIndex)) modified = cursor.getLong(modifiedIndex)
            }
        }
    }
    // When the query gives no size, the descriptor length is used instead; a length that is still
    // negative leads to null.
    if (size < 0L) {
        size = runCatching {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        }.getOrDefault(-1L)
    }
    // Opening a stream checks that read access still exists, even when the query succeeded.
    val readable = runCatching {
        context.contentResolver.openInputStream(uri)?.use { true } ?: false
    }.getOrDefault(false)
    if (!readable || size < 0L) return null
    return LocalOriginalDocumentMetadata(sizeBytes = size, modifiedAtMillis = modified.coerceAtLeast(0L))
}

/**
 * Writes all eight fields under the keys that toLocalOriginalRecord reads back.
 */
private fun LocalOriginalRecord.toJson(): JSONObject =
    JSONObject()
        .put("drive_item_id", driveItemId)
        .put("source_uri", sourceUri)
        .put("mime_type", mimeType)
        .put("size_bytes", sizeBytes)
        .put("modified_at_millis", modifiedAtMillis)
        .put("content_sha256_hex", contentSha256Hex)
        .put("verified_at_millis", verifiedAtMillis)
        .put("stale", stale)

/**
 * Missing numbers and flags default to 0 and false, and missing strings come back as optString's
 * empty result.
 */
private fun JSONObject.toLocalOriginalRecord(): LocalOriginalRecord? {
    val driveItemId = optString("drive_item_id").takeIf(String::isNotBlank) ?: return null
    val sourceUri = optString("source_uri").takeIf(String::isNotBlank) ?: return null
    return LocalOriginalRecord(
        driveItemId = driveItemId,
        sourceUri = sourceUri,
        mimeType = optString("mime_type"),
        sizeBytes = optLong("size_bytes", 0L),
        modifiedAtMillis = optLong("modified_at_millis", 0L),
        contentSha256Hex = optString("content_sha256_hex"),
        verifiedAtMillis = optLong("verified_at_millis", 0L),
        stale = optBoolean("stale", false)
    )
}
