/*
 * Wraps one manifest chunk's download and decryption, passing the manifest, key and file to the
 * repository, which does all the work.
 */
package com.zallaro.data.transfer

import java.io.File
import javax.crypto.SecretKey

internal class DecryptChunkTask(
    private val repository: TransferRepository,
    private val manifest: RemoteDriveManifest,
    private val chunk: RemoteManifestChunk,
    private val key: SecretKey,
    private val file: File
) {
    suspend fun execute(): DownloadedPlaintextChunk =
        repository.downloadAndDecryptManifestChunk(manifest, chunk, key, file)
}
