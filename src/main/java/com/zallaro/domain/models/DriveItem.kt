/*
 * Pairs an item id with readable metadata, encrypted size, status and chunk count, where either
 * remote id may be null.
 */
package com.zallaro.domain.models

data class DriveItem(
    val id: String,
    val metadata: DriveFileMetadata,
    val encryptedSize: Long,
    val status: DriveItemStatus,
    val telegramBlobRemoteId: String?,
    val telegramManifestRemoteId: String?,
    val chunkCount: Int
)
