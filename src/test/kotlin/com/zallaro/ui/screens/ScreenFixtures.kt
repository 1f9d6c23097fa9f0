/*
 * Shared fixture for the screen tests: builds an uploaded DriveItem from a few chosen fields,
 * filling the rest with defaults.
 */
package com.zallaro.ui.screens

import com.zallaro.domain.models.DriveFileMetadata
import com.zallaro.domain.models.DriveFolderIds
import com.zallaro.domain.models.DriveItem
import com.zallaro.domain.models.DriveItemStatus

/** A 1x1 PNG, as the items' inline previews carry it. */
const val PNG_1X1_BASE64 =
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

/**
 * The preview MIME type is image/png only when preview bytes are given, else empty; encryptedSize
 * is size plus 28, so the default 1024 gives 1052, and both remote ids are derived from id.
 */
fun driveItem(
    id: String,
    name: String,
    mimeType: String,
    size: Long = 1024L,
    folderId: String = DriveFolderIds.SAVED_MESSAGES,
    modifiedAtMillis: Long = 1_700_000_000_000L,
    previewBytesBase64: String = "",
) = DriveItem(
    id = id,
    metadata = DriveFileMetadata(name, mimeType, size, modifiedAtMillis, modifiedAtMillis, "00", folderId, "image/png".takeIf { previewBytesBase64.isNotEmpty() }.orEmpty(), previewBytesBase64),
    encryptedSize = size + 28,
    status = DriveItemStatus.Uploaded,
    telegramBlobRemoteId = "blob-$id",
    telegramManifestRemoteId = "manifest-$id",
    chunkCount = 1,
)
