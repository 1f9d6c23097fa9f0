/*
 * Defines the Room database for upload sessions and their chunks, its version 1 to 2 migration,
 * and the mappers between stored entities and in-memory models. Sessions store the state enum as
 * its name string and restore it with a fallback. Chunk records map field for field in both
 * directions. MIGRATION_1_2 must be handed to the database builder, or Room cannot open a version
 * 1 file without a destructive fallback.
 */
package com.zallaro.data.transfer.upload

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [UploadSessionEntity::class, UploadChunkEntity::class],
    version = 2,
    exportSchema = true,
)
abstract class UploadRoomDatabase : RoomDatabase() {

    abstract fun uploadDao(): UploadDao

    companion object {
        /**
         * Adds the four columns introduced in version 2 as NOT NULL with defaults, so existing
         * rows receive values and SQLite does not need to rebuild the tables.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE upload_sessions ADD COLUMN sourceModifiedAtMillis INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE upload_sessions ADD COLUMN sourceFingerprint TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE uploaded_chunks ADD COLUMN plaintextChecksum TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE uploaded_chunks ADD COLUMN nonceBase64 TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}

/**
 * Stores the state as its enum name and copies every other field unchanged. Adding a field means
 * updating this mapper, toModel and a new migration together.
 */
fun UploadQueueItem.toEntity() = UploadSessionEntity(
    uploadId = uploadId,
    sourceUri = sourceUri,
    sourceModifiedAtMillis = sourceModifiedAtMillis,
    sourceFingerprint = sourceFingerprint,
    folderId = folderId,
    fileName = fileName,
    mimeType = mimeType,
    fileSize = fileSize,
    chunkSize = chunkSize,
    uploadState = uploadState.name,
    uploadedBytes = uploadedBytes,
    totalBytes = totalBytes,
    completedChunks = completedChunks,
    totalChunks = totalChunks,
    retryCount = retryCount,
    message = message,
    speedBytesPerSecond = speedBytesPerSecond,
    etaSeconds = etaSeconds,
    createdAt = createdAt,
    updatedAt = updatedAt
)

/**
 * Every defaulted constructor field is passed explicitly, so stored values override defaults such
 * as totalBytes = fileSize.
 */
fun UploadSessionEntity.toModel() = UploadQueueItem(
    uploadId = uploadId,
    sourceUri = sourceUri,
    sourceModifiedAtMillis = sourceModifiedAtMillis,
    sourceFingerprint = sourceFingerprint,
    folderId = folderId,
    fileName = fileName,
    mimeType = mimeType,
    fileSize = fileSize,
    chunkSize = chunkSize,
    // Unknown stored states fall back to QUEUED
    uploadState = runCatching { UploadQueueState.valueOf(uploadState) }.getOrDefault(UploadQueueState.QUEUED),
    uploadedBytes = uploadedBytes,
    totalBytes = totalBytes,
    completedChunks = completedChunks,
    totalChunks = totalChunks,
    retryCount = retryCount,
    message = message,
    speedBytesPerSecond = speedBytesPerSecond,
    etaSeconds = etaSeconds,
    createdAt = createdAt,
    updatedAt = updatedAt
)

/**
 * Copies each chunk field one to one. Keep this in step with the chunk toModel below when chunk
 * columns change.
 */
fun UploadChunkRecord.toEntity() = UploadChunkEntity(
    uploadId = uploadId,
    chunkIndex = chunkIndex,
    uploaded = uploaded,
    retryCount = retryCount,
    telegramPartId = telegramPartId,
    checksum = checksum,
    plaintextChecksum = plaintextChecksum,
    nonceBase64 = nonceBase64,
    encryptedSize = encryptedSize,
    plaintextSize = plaintextSize,
    uploadedAt = uploadedAt
)

/**
 * The inverse of the chunk toEntity. Rows carried over from version 1 hold the migration's column
 * defaults for plaintextChecksum and nonceBase64.
 */
fun UploadChunkEntity.toModel() = UploadChunkRecord(
    uploadId = uploadId,
    chunkIndex = chunkIndex,
    uploaded = uploaded,
    retryCount = retryCount,
    telegramPartId = telegramPartId,
    checksum = checksum,
    plaintextChecksum = plaintextChecksum,
    nonceBase64 = nonceBase64,
    encryptedSize = encryptedSize,
    plaintextSize = plaintextSize,
    uploadedAt = uploadedAt
)
