/*
 * Describes an encrypted preview: its MIME type, plaintext and encrypted sizes, and the uploaded
 * chunks holding it.
 */
package com.zallaro.data.transfer

import com.zallaro.data.telegram.TelegramUploadedChunk

data class EncryptedPreviewDerivative(
    val mimeType: String,
    val plaintextSize: Long,
    val encryptedSize: Long,
    val chunks: List<TelegramUploadedChunk>,
)
