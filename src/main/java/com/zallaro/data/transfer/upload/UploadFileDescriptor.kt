package com.zallaro.data.transfer.upload

import android.net.Uri

/**
 * A picked file as TransferRepository.inspectUploadFile reads it; sizeBytes may be negative when unknown.
 */
data class UploadFileDescriptor(
    val sourceUri: Uri,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val modifiedAtMillis: Long
)
