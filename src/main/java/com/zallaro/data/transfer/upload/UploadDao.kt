/*
 * Declares blocking storage calls for upload sessions and their chunks: single and bulk upserts,
 * loads, counts, and pruning against a list of upload ids to keep.
 */
package com.zallaro.data.transfer.upload

interface UploadDao {
    fun upsertSession(item: UploadSessionEntity)

    fun upsertSessions(items: List<UploadSessionEntity>)

    fun loadSessions(): List<UploadSessionEntity>

    fun deleteSession(uploadId: String)

    fun deleteSessionsNotIn(uploadIds: List<String>)

    fun clearSessions()

    fun upsertChunk(chunk: UploadChunkEntity)

    fun upsertChunks(chunks: List<UploadChunkEntity>)

    fun loadChunks(uploadId: String): List<UploadChunkEntity>

    fun clearChunks(uploadId: String)

    fun clearAllChunks()

    /**
     * The chunk-side counterpart of deleteSessionsNotIn, taking the same kind of list of upload
     * ids to keep.
     */
    fun deleteChunksNotInSessions(uploadIds: List<String>)

    fun sessionCount(): Int

    fun chunkCount(): Int
}
