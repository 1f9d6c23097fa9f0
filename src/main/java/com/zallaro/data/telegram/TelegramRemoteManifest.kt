/*
 * Pairs an encrypted manifest JSON string with its remote id and creation time in milliseconds.
 */
package com.zallaro.data.telegram

data class TelegramRemoteManifest(
    val remoteId: String,
    val encryptedManifestJson: String,
    val createdAtMillis: Long
)
