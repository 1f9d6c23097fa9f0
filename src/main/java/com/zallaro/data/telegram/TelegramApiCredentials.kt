/*
 * Pairs the numeric API id with its hash string as one immutable value.
 */
package com.zallaro.data.telegram

data class TelegramApiCredentials(
    val apiId: Int,
    val apiHash: String,
)
