/*
 * Holds a derivative's MIME type, plaintext and encrypted sizes, and its chunks.
 */
package com.zallaro.data.transfer

internal data class RemoteDerivative(
    val mimeType: String,
    val plaintextSize: Long,
    val encryptedSize: Long,
    val chunks: List<RemoteManifestChunk>,
)
