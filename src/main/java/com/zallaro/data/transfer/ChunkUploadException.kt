/*
 * Wraps a part's upload failure, keeping its index and the cause's message.
 */
package com.zallaro.data.transfer

class ChunkUploadException(
    val partIndex: Int,
    cause: Throwable,
) : Exception(cause.message, cause)
