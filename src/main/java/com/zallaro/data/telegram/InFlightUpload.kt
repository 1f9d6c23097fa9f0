/*
 * Groups a chat id and a temporary message id with a file id that may be null.
 */
package com.zallaro.data.telegram

internal data class InFlightUpload(
    val chatId: Long,
    val temporaryMessageId: Long,
    val fileId: Int?,
)
