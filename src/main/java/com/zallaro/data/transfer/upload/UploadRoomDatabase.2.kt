package com.zallaro.data.transfer.upload

/**
 * Stores the state by its enum name, so renaming an UploadQueueState constant makes existing rows
 * read back as QUEUED.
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
 * Inverse of toEntity. A field added to either type must be mapped in both directions, or it is
 * lost on a round trip.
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
 * Copies every chunk field unchanged, including checksums, nonce and sizes. toModel below must
 * stay its exact mirror.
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
