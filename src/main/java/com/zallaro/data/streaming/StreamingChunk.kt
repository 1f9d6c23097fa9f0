/*
 * Records one chunk's encrypted size and hash plus its plaintext range.
 */
package com.zallaro.data.streaming

data class StreamingChunk(
    val index: Int,
    val remoteId: String,
    val encryptedSize: Long,
    val encryptedSha256Hex: String,
    val plaintextOffset: Long,
    val plaintextSize: Long
)
