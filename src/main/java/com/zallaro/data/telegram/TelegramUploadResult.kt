/*
 * Holds the two remote ids from an upload, one for the blob and one for its manifest.
 */
package com.zallaro.data.telegram

data class TelegramUploadResult(
    val blobRemoteId: String,
    val manifestRemoteId: String
)
