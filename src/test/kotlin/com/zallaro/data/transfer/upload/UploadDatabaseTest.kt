/*
 * Checks that upload sessions and their chunk records survive in the on-disk upload database and
 * that older data is carried forward. Every store comes from newStore on the one application
 * context, so a second call reopens what an earlier store wrote, which is how the first test plays
 * an app restart. The other two tests write a version 1 SQLite file or a legacy JSON file before
 * the first newStore call, then read the old sessions back through a store.
 */
package com.zallaro.data.transfer.upload

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadDatabaseTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    // As AppContainer builds it.
    private fun newStore() = UploadSessionStore(UploadDatabase(context))

    /**
     * Builds an uploaded chunk whose checksums and nonce are derived from the index, so only
     * partId tells two writes at the same index apart.
     */
    private fun chunk(uploadId: String, index: Int, partId: String) = UploadChunkRecord(
        uploadId, index, uploaded = true, retryCount = 0, telegramPartId = partId, checksum = "c$index",
        plaintextChecksum = "p$index", nonceBase64 = "n$index", encryptedSize = 20, plaintextSize = 10
    )

    @Test
    fun sessionsAndChunksOutliveARestartAndChunksUpsertByIndex() = runBlocking {
        val store = newStore()
        val (a, b) = store.createSessions(
            listOf("a", "b").map { UploadFileDescriptor(Uri.parse("content://picked/$it"), "$it.bin", "application/octet-stream", 10, 1_000) },
            "folder:x"
        )
        store.updateSession(a.copy(uploadState = UploadQueueState.UPLOADING))
        store.recordUploadedChunk(chunk(a.uploadId, 0, "old"))
        // Same uploadId and index 0 again, so the row is replaced: the restarted store lists part
        // ids new then one, ordered by index.
        store.recordUploadedChunk(chunk(a.uploadId, 0, "new"))
        store.recordUploadedChunk(chunk(a.uploadId, 1, "one"))

        val restarted = newStore()
        val sessions = restarted.loadRecoverableSessions()
        assertEquals(listOf(a.uploadId, b.uploadId), sessions.map { it.uploadId })
        // Marked UPLOADING before the restart, the session comes back as QUEUED with the recovery
        // message.
        assertEquals(UploadQueueState.QUEUED, sessions[0].uploadState)
        assertEquals("Recovered after app restart.", sessions[0].message)
        assertEquals(listOf("new", "one"), restarted.loadUploadedChunks(a.uploadId).map { it.telegramPartId })

        restarted.deleteSession(a.uploadId)
        assertTrue(restarted.loadUploadedChunks(a.uploadId).isEmpty())
        restarted.clear()
        // A store built after clear still finds nothing, so the wipe reached the file and not just
        // the first store.
        assertTrue(newStore().loadRecoverableSessions().isEmpty())
    }

    @Test
    fun aVersion1DatabaseMigratesKeepingItsSessions() = runBlocking {
        // The file name the store opens; its directory is created first because no database has
        // been opened yet in this test.
        val file = context.getDatabasePath("upload_queue.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE upload_sessions (uploadId TEXT NOT NULL PRIMARY KEY, sourceUri TEXT NOT NULL, folderId TEXT NOT NULL, fileName TEXT NOT NULL, mimeType TEXT NOT NULL, fileSize INTEGER NOT NULL, chunkSize INTEGER NOT NULL, uploadState TEXT NOT NULL, uploadedBytes INTEGER NOT NULL, totalBytes INTEGER NOT NULL, completedChunks INTEGER NOT NULL, totalChunks INTEGER NOT NULL, retryCount INTEGER NOT NULL, message TEXT NOT NULL, speedBytesPerSecond INTEGER NOT NULL, etaSeconds INTEGER, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE uploaded_chunks (uploadId TEXT NOT NULL, chunkIndex INTEGER NOT NULL, uploaded INTEGER NOT NULL, retryCount INTEGER NOT NULL, telegramPartId TEXT NOT NULL, checksum TEXT NOT NULL, encryptedSize INTEGER NOT NULL, plaintextSize INTEGER NOT NULL, uploadedAt INTEGER NOT NULL, PRIMARY KEY(uploadId, chunkIndex))")
            db.execSQL("INSERT INTO upload_sessions VALUES ('u1', 'content://picked/a', 'folder:x', 'a.bin', 'application/octet-stream', 10, 10, 'PAUSED', 0, 10, 0, 1, 0, '', 0, NULL, 5, 5)")
            // Stamps user_version 1 on the file; use closes the handle before the store opens it.
            db.version = 1
        }
        val session = newStore().loadRecoverableSessions().single()
        assertEquals("u1", session.uploadId)
        assertEquals(UploadQueueState.PAUSED, session.uploadState)
        // A column the migration adds reads back as an empty string for the old row, and PAUSED is
        // kept rather than reset to QUEUED.
        assertEquals("", session.sourceFingerprint)
    }

    @Test
    fun theLegacyJsonStoreIsImportedOnceAndArchived() = runBlocking {
        val legacy = File(context.filesDir, "upload_database.json")
        legacy.writeText(
            """{"sessions":[{"uploadId":"u1","sourceUri":"content://picked/a","folderId":"folder:x","fileName":"a.bin","fileSize":10,"uploadState":"PAUSED","createdAt":5}],
               "chunks":[{"uploadId":"u1","chunkIndex":0,"uploaded":true,"telegramPartId":"p","checksum":"c","plaintextChecksum":"pc","nonceBase64":"n","encryptedSize":20,"plaintextSize":10,"uploadedAt":77}]}"""
        )
        val store = newStore()
        assertEquals(listOf("u1"), store.loadRecoverableSessions().map { it.uploadId })
        assertEquals(77L, store.loadUploadedChunks("u1").single().uploadedAt)
        // After import the JSON file is gone and a .migrated copy exists beside it.
        assertFalse(legacy.exists())
        assertTrue(File(context.filesDir, "upload_database.json.migrated").exists())
    }
}
