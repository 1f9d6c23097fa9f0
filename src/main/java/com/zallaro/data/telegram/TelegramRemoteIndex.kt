/*
 * Pairs an encrypted index JSON string with its remote id and creation time in milliseconds.
 */
package com.zallaro.data.telegram

data class TelegramRemoteIndex(
    val remoteId: String,
    val encryptedIndexJson: String,
    val createdAtMillis: Long
)
