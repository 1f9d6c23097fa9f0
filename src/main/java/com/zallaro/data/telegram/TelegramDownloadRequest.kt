/*
 * Pairs a remote blob id string with a destination File as one immutable value.
 */
package com.zallaro.data.telegram

import java.io.File

data class TelegramDownloadRequest(
    val blobRemoteId: String,
    val destination: File,
)
