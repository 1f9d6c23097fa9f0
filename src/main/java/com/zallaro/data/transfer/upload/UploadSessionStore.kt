/*
 * Keeps upload sessions and their per-chunk records in UploadDatabase, with each database call
 * moved onto the IO dispatcher. New sessions are built in the QUEUED state, with a random id and
 * the chunk size and chunk count from ChunkedUploadPlanner. After a restart,
 * loadRecoverableSessions drops terminal sessions and puts any that were mid-flight back to
 * QUEUED. Before a session is resumed, canTrustSourceForResume compares it against a fresh
 * descriptor of the source, using a SHA-256 fingerprint of the source's metadata. Chunk rows count
 * as uploaded only when every field that resuming relies on is filled in.
 */
package com.zallaro.data.transfer.upload

import com.zallaro.data.transfer.ChunkedUploadPlanner
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadSessionStore(
    private val uploadDatabase: UploadDatabase,
) {
    /**
     * Reads every session, drops the terminal ones and resets the mid-flight ones. The result is
     * also the list that gets returned.
     */
    suspend fun loadRecoverableSessions(): List<UploadQueueItem> = withContext(Dispatchers.IO) {
        uploadDatabase.loadSessions()
            .filterNot(UploadQueueItem::isTerminal)
            .map { item ->
                if (item.uploadState == UploadQueueState.PREPARING ||
                    item.uploadState == UploadQueueState.UPLOADING ||
                    item.uploadState == UploadQueueState.COMPLETING
                ) {
                    // Sessions that were mid-flight when the app stopped go back to QUEUED.
                    item.copy(
                        uploadState = UploadQueueState.QUEUED,
                        message = "Recovered after app restart.",
                        updatedAt = System.currentTimeMillis(),
                    )
                } else {
                    item
                }
            }
            .also(uploadDatabase::replaceSessions)
    }

    suspend fun createSession(
        descriptor: UploadFileDescriptor,
        folderId: String,
    ): UploadQueueItem = withContext(Dispatchers.IO) {
        buildSession(descriptor, folderId, System.currentTimeMillis()).also(uploadDatabase::upsertSession)
    }

    suspend fun createSessions(
        descriptors: List<UploadFileDescriptor>,
        folderId: String,
    ): List<UploadQueueItem> = withContext(Dispatchers.IO) {
        // An empty batch returns at once and never reaches the database.
        if (descriptors.isEmpty()) return@withContext emptyList()
        val now = System.currentTimeMillis()
        // Each session gets its own timestamp one millisecond apart, which keeps creation order.
        // For example, three files at now=1000 get 1000, 1001 and 1002.
        descriptors.mapIndexed { index, descriptor ->
            buildSession(
                descriptor = descriptor,
                folderId = folderId,
                timestampMillis = now + index,
            )
        }.also(uploadDatabase::upsertSessions)
    }

    suspend fun updateSession(session: UploadQueueItem): Unit = withContext(Dispatchers.IO) {
        // Stamps updatedAt itself, so any updatedAt the caller set is replaced.
        uploadDatabase.upsertSession(session.copy(updatedAt = System.currentTimeMillis()))
    }

    suspend fun deleteSession(uploadId: String): Unit = withContext(Dispatchers.IO) {
        uploadDatabase.deleteSession(uploadId)
    }

    suspend fun loadUploadedChunks(uploadId: String): List<UploadChunkRecord> = withContext(Dispatchers.IO) {
        // Leaves out rows not marked uploaded, rows with a blank id, checksum or nonce, and rows
        // with a zero or negative size.
        uploadDatabase.loadChunks(uploadId).filter { chunk ->
            chunk.uploaded &&
                chunk.telegramPartId.isNotBlank() &&
                chunk.checksum.isNotBlank() &&
                chunk.plaintextChecksum.isNotBlank() &&
                chunk.nonceBase64.isNotBlank() &&
                chunk.encryptedSize > 0L &&
                chunk.plaintextSize > 0L
        }
    }

    suspend fun recordUploadedChunk(record: UploadChunkRecord): Unit = withContext(Dispatchers.IO) {
        // Sets uploaded and uploadedAt here, so callers pass only the chunk data. The row still
        // has to fill the other fields before loadUploadedChunks returns it.
        uploadDatabase.upsertChunk(record.copy(uploaded = true, uploadedAt = System.currentTimeMillis()))
    }

    suspend fun clearChunks(uploadId: String): Unit = withContext(Dispatchers.IO) {
        uploadDatabase.clearChunks(uploadId)
    }

    suspend fun clear(): Unit = withContext(Dispatchers.IO) {
        uploadDatabase.clear()
    }

    private fun buildSession(
        descriptor: UploadFileDescriptor,
        folderId: String,
        timestampMillis: Long,
    ): UploadQueueItem {
        // The chunk size and the estimated count both come from the plaintext size and MIME type,
        // so the two stay consistent for a given file.
        val chunkSize = ChunkedUploadPlanner.initialUploadChunkSizeFor(
            plaintextSize = descriptor.sizeBytes,
            mimeType = descriptor.mimeType,
        )
        val totalChunks = ChunkedUploadPlanner.estimatedUploadChunkCount(
            plaintextSize = descriptor.sizeBytes,
            mimeType = descriptor.mimeType,
        )
        return UploadQueueItem(
            uploadId = UUID.randomUUID().toString(),
            sourceUri = descriptor.sourceUri.toString(),
            sourceModifiedAtMillis = descriptor.modifiedAtMillis,
            sourceFingerprint = sourceFingerprintFor(descriptor),
            folderId = folderId,
            fileName = descriptor.displayName,
            mimeType = descriptor.mimeType,
            fileSize = descriptor.sizeBytes.coerceAtLeast(0L),
            chunkSize = chunkSize,
            uploadState = UploadQueueState.QUEUED,
            totalBytes = descriptor.sizeBytes.coerceAtLeast(0L),
            totalChunks = totalChunks,
            createdAt = timestampMillis,
            updatedAt = timestampMillis,
        )
    }

    /**
     * Returns false on the first mismatch of URI, clamped size or modification time, and only then
     * compares fingerprints.
     */
    fun canTrustSourceForResume(
        session: UploadQueueItem,
        descriptor: UploadFileDescriptor,
    ): Boolean {
        if (session.sourceUri != descriptor.sourceUri.toString()) return false
        if (session.fileSize != descriptor.sizeBytes.coerceAtLeast(0L)) return false
        // A zero or negative modification time on either side counts as unknown, so resume is
        // refused instead of matching 0 with 0.
        if (session.sourceModifiedAtMillis <= 0L || descriptor.modifiedAtMillis <= 0L) return false
        return session.sourceModifiedAtMillis == descriptor.modifiedAtMillis &&
            session.sourceFingerprint == sourceFingerprintFor(descriptor)
    }

    companion object {
        /**
         * The unit separator control character joins the fields, so characters that often appear
         * inside names or URIs cannot blur field borders.
         */
        private const val FieldSeparator = "\u001F"

        fun sourceFingerprintFor(descriptor: UploadFileDescriptor): String {
            val fingerprint = listOf(
                descriptor.sourceUri.toString(),
                descriptor.displayName,
                descriptor.mimeType,
                descriptor.sizeBytes.coerceAtLeast(0L).toString(),
                descriptor.modifiedAtMillis.coerceAtLeast(0L).toString(),
            ).joinToString(separator = FieldSeparator)
            val digest = MessageDigest.getInstance("SHA-256").digest(fingerprint.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, with negative bytes formatted as
            // unsigned, so the digest is always 64 characters.
            return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
        }
    }
}
