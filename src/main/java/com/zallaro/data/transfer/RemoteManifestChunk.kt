/*
 * Describes one chunk: index, remote id, encrypted size and hex digest.
 */
package com.zallaro.data.transfer

internal data class RemoteManifestChunk(
    val index: Int,
    val remoteId: String,
    val encryptedSize: Long,
    val encryptedSha256Hex: String,
)
