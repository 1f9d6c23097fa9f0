/*
 * Stores upload sessions and their per-chunk records in a Room database, and on first use imports
 * an older JSON file store into it. Each public method is synchronized on the instance. Each one
 * except clear first runs the one-time legacy import, so reads and writes see any imported data.
 * Multi-step changes run inside a Room transaction, such as replacing the whole session set or
 * deleting a session together with its chunks. The import reads the main JSON file, falls back to
 * its .bak sibling, then renames both to .migrated, so a later launch finds nothing to import.
 */
package com.zallaro.data.transfer.upload

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class UploadDatabase(context: Context) {

    /**
     * The application context is kept rather than the caller's, since this object holds it for its
     * whole life.
     */
    private val appContext = context.applicationContext
    private val legacyDatabaseFile = File(appContext.filesDir, LEGACY_DATABASE_FILE_NAME)
    /**
     * The database is built when this object is constructed, in write-ahead-logging mode, with the
     * version 1 to 2 migration registered for existing upload_queue.db files.
     */
    private val database = Room.databaseBuilder(
        appContext,
        UploadRoomDatabase::class.java,
        ROOM_DATABASE_NAME
    )
        .addMigrations(UploadRoomDatabase.MIGRATION_1_2)
        .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
        .build()
    private val dao = database.uploadDao()

    /**
     * This is set before the import does any work, so an import that throws is not retried by
     * later calls on this instance.
     */
    @Volatile
    private var legacyMigrationChecked = false

    @Synchronized
    fun loadSessions(): List<UploadQueueItem> {
        migrateLegacyJsonIfPresent()
        // Sessions are sorted by createdAt in memory, whatever order the DAO returns.
        return dao.loadSessions()
            .map { it.toModel() }
            .sortedBy(UploadQueueItem::createdAt)
    }

    @Synchronized
    fun upsertSession(item: UploadQueueItem) {
        migrateLegacyJsonIfPresent()
        dao.upsertSession(item.toEntity())
    }

    @Synchronized
    fun upsertSessions(items: List<UploadQueueItem>) {
        // An empty list returns before the legacy import check, so it has no effect at all.
        if (items.isEmpty()) return
        migrateLegacyJsonIfPresent()
        dao.upsertSessions(items.sortedBy(UploadQueueItem::createdAt).map(UploadQueueItem::toEntity))
    }

    @Synchronized
    fun replaceSessions(items: List<UploadQueueItem>) {
        migrateLegacyJsonIfPresent()
        val sessionIds = items.map(UploadQueueItem::uploadId).toSet()
        database.runInTransaction(Runnable {
            // An empty input wipes every session and chunk rather than running the NOT IN deletes
            // with an empty id list.
            if (sessionIds.isEmpty()) {
                dao.clearSessions()
                dao.clearAllChunks()
            } else {
                // For example, with stored sessions A and C and input A and B, this upserts A and
                // B, then removes C and C's chunks.
                dao.upsertSessions(items.sortedBy(UploadQueueItem::createdAt).map(UploadQueueItem::toEntity))
                dao.deleteSessionsNotIn(sessionIds.toList())
                dao.deleteChunksNotInSessions(sessionIds.toList())
            }
        })
    }

    @Synchronized
    fun deleteSession(uploadId: String) {
        migrateLegacyJsonIfPresent()
        database.runInTransaction(Runnable {
            // Chunks and their session are removed in one transaction, so a failure leaves neither
            // orphaned chunks nor a session missing its chunks.
            dao.clearChunks(uploadId)
            dao.deleteSession(uploadId)
        })
    }

    @Synchronized
    fun loadChunks(uploadId: String): List<UploadChunkRecord> {
        migrateLegacyJsonIfPresent()
        return dao.loadChunks(uploadId)
            .map { it.toModel() }
            .sortedBy(UploadChunkRecord::chunkIndex)
    }

    @Synchronized
    fun upsertChunk(chunk: UploadChunkRecord) {
        migrateLegacyJsonIfPresent()
        dao.upsertChunk(chunk.toEntity())
    }

    @Synchronized
    fun clearChunks(uploadId: String) {
        migrateLegacyJsonIfPresent()
        dao.clearChunks(uploadId)
    }

    @Synchronized
    fun clear() {
        // This marks the import as done, so no later call looks for JSON files once the tables are
        // wiped.
        legacyMigrationChecked = true
        database.clearAllTables()
        if (legacyDatabaseFile.exists()) {
            legacyDatabaseFile.delete()
        }
        legacyBackupFile().takeIf(File::exists)?.delete()
        migratedLegacyFile().takeIf(File::exists)?.delete()
    }

    // Imports the legacy JSON store once, and only into an empty Room database.
    @Synchronized
    private fun migrateLegacyJsonIfPresent() {
        if (legacyMigrationChecked) return
        legacyMigrationChecked = true
        val backupFile = legacyBackupFile()
        // When neither file exists the flag stays set and Room is left untouched.
        if (!legacyDatabaseFile.exists() && !backupFile.exists()) return

        // A missing or unparsable main file falls back to the backup. If both fail, the empty
        // state skips the transaction, but the files are still archived below.
        val legacyState = readStateFile(legacyDatabaseFile).getOrNull()
            ?: readStateFile(backupFile).getOrNull()
            ?: UploadDatabaseState()
        if (legacyState.sessions.isNotEmpty() || legacyState.chunks.isNotEmpty()) {
            database.runInTransaction(Runnable {
                // The import only runs when Room holds no rows, so existing Room data is never
                // overwritten by an older JSON snapshot.
                if (dao.sessionCount() == 0 && dao.chunkCount() == 0) {
                    val allowedSessionIds = legacyState.sessions.map(UploadQueueItem::uploadId).toSet()
                    if (legacyState.sessions.isNotEmpty()) {
                        dao.upsertSessions(
                            legacyState.sessions
                                .sortedBy(UploadQueueItem::createdAt)
                                .map(UploadQueueItem::toEntity)
                        )
                    }
                    // Chunks whose uploadId matches no imported session are dropped. The rest are
                    // ordered by uploadId, then chunkIndex.
                    val chunks = legacyState.chunks
                        .filter { it.uploadId in allowedSessionIds }
                        .sortedWith(compareBy(UploadChunkRecord::uploadId, UploadChunkRecord::chunkIndex))
                        .map(UploadChunkRecord::toEntity)
                    if (chunks.isNotEmpty()) {
                        dao.upsertChunks(chunks)
                    }
                }
            })
        }
        // Both files are archived even when nothing was imported, so the import is not attempted
        // again.
        archiveLegacyFile(legacyDatabaseFile)
        archiveLegacyFile(backupFile)
    }

    private fun readStateFile(file: File): Result<UploadDatabaseState> {
        // A missing file is reported as a failure, so the caller's fallback chain moves on to the
        // next source.
        if (!file.exists()) return Result.failure(IllegalStateException("Legacy upload database missing."))
        return runCatching {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            // A missing or non-array key yields an empty list rather than an error.
            val sessionsArray = root.optJSONArray(KEY_SESSIONS) ?: JSONArray()
            val chunksArray = root.optJSONArray(KEY_CHUNKS) ?: JSONArray()
            UploadDatabaseState(
                sessions = parseSessions(sessionsArray),
                chunks = parseChunks(chunksArray)
            )
        }
    }

    private fun archiveLegacyFile(file: File) {
        if (!file.exists()) return
        // For example, upload_database.json.bak becomes upload_database.json.bak.migrated. Any old
        // target is removed first, and if the rename still fails the source is deleted instead.
        val target = migratedLegacyFile(file.name)
        if (target.exists()) {
            target.delete()
        }
        if (!file.renameTo(target)) {
            file.delete()
        }
    }

    private fun legacyBackupFile(): File {
        return File(legacyDatabaseFile.parentFile, "$LEGACY_DATABASE_FILE_NAME.bak")
    }

    private fun migratedLegacyFile(name: String = LEGACY_DATABASE_FILE_NAME): File {
        return File(legacyDatabaseFile.parentFile, "$name.migrated")
    }

    private fun parseSessions(array: JSONArray): List<UploadQueueItem> {
        val items = mutableListOf<UploadQueueItem>()
        for (index in 0 until array.length()) {
            // Entries that are not JSON objects are skipped.
            val item = array.optJSONObject(index) ?: continue
            // Missing keys take defaults. An unknown uploadState name becomes QUEUED, totalBytes
            // falls back to fileSize, a negative etaSeconds becomes null, and missing timestamps
            // become the current time.
            items += UploadQueueItem(
                uploadId = item.optString("uploadId"),
                sourceUri = item.optString("sourceUri"),
                sourceModifiedAtMillis = item.optLong("sourceModifiedAtMillis", 0L),
                sourceFingerprint = item.optString("sourceFingerprint"),
                folderId = item.optString("folderId"),
                fileName = item.optString("fileName"),
                mimeType = item.optString("mimeType"),
                fileSize = item.optLong("fileSize", 0L),
                chunkSize = item.optLong("chunkSize", 262144L),
                uploadState = runCatching { UploadQueueState.valueOf(item.optString("uploadState", UploadQueueState.QUEUED.name)) }
                    .getOrDefault(UploadQueueState.QUEUED),
                uploadedBytes = item.optLong("uploadedBytes", 0L),
                totalBytes = item.optLong("totalBytes", item.optLong("fileSize", 0L)),
                completedChunks = item.optInt("completedChunks", 0),
                totalChunks = item.optInt("totalChunks", 1),
                retryCount = item.optInt("retryCount", 0),
                message = item.optString("message"),
                speedBytesPerSecond = item.optLong("speedBytesPerSecond", 0L),
                etaSeconds = item.optLong("etaSeconds", -1L).takeIf { it >= 0L },
                createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                updatedAt = item.optLong("updatedAt", System.currentTimeMillis())
            )
        }
        // optString returns an empty string for absent keys, so sessions lacking an id or source
        // URI are discarded here.
        return items.filter { it.uploadId.isNotBlank() && it.sourceUri.isNotBlank() }
    }

    private fun parseChunks(array: JSONArray): List<UploadChunkRecord> {
        val items = mutableListOf<UploadChunkRecord>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // A chunk's uploadedAt of zero or less is replaced with the current time. Other
            // missing numbers default to zero and missing strings to empty.
            items += UploadChunkRecord(
                uploadId = item.optString("uploadId"),
                chunkIndex = item.optInt("chunkIndex"),
                uploaded = item.optBoolean("uploaded"),
                retryCount = item.optInt("retryCount"),
                telegramPartId = item.optString("telegramPartId"),
                checksum = item.optString("checksum"),
                plaintextChecksum = item.optString("plaintextChecksum"),
                nonceBase64 = item.optString("nonceBase64"),
                encryptedSize = item.optLong("encryptedSize", 0L),
                plaintextSize = item.optLong("plaintextSize", 0L),
                uploadedAt = item.optLong("uploadedAt", 0L).takeIf { it > 0L } ?: System.currentTimeMillis()
            )
        }
        // Chunks with a blank uploadId are dropped, since they could not be matched to any
        // session.
        return items.filter { it.uploadId.isNotBlank() }
    }

    /**
     * This holds the parsed sessions and chunks from one JSON file, and defaults to empty lists
     * when nothing could be read.
     */
    private data class UploadDatabaseState(
        val sessions: List<UploadQueueItem> = emptyList(),
        val chunks: List<UploadChunkRecord> = emptyList()
    )

    /**
     * The JSON keys and file names below must match the legacy file's layout and the Room database
     * name, or existing data will not be found.
     */
    companion object {
        private const val ROOM_DATABASE_NAME = "upload_queue.db"
        private const val LEGACY_DATABASE_FILE_NAME = "upload_database.json"
        private const val KEY_SESSIONS = "sessions"
        private const val KEY_CHUNKS = "chunks"
    }
}
