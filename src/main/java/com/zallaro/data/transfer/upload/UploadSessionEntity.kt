/*
 * Holds one upload session as an immutable record: source file identity, destination folder,
 * chunking plan, plus progress, retry and speed counters.
 */
package com.zallaro.data.transfer.upload

/**
 * All fields are val, so recording progress means making a new instance, for example with copy,
 * and equality compares every field.
 */
data class UploadSessionEntity(
    val uploadId: String,
    val sourceUri: String,
    val sourceModifiedAtMillis: Long,
    val sourceFingerprint: String,
    val folderId: String,
    val fileName: String,
    val mimeType: String,
    val fileSize: Long,
    val chunkSize: Long,
    val uploadState: String,
    val uploadedBytes: Long,
    val totalBytes: Long,
    val completedChunks: Int,
    val totalChunks: Int,
    val retryCount: Int,
    val message: String,
    val speedBytesPerSecond: Long,
    val etaSeconds: Long?,
    val createdAt: Long,
    val updatedAt: Long
)
