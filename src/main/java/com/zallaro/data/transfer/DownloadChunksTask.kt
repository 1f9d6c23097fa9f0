/*
 * Downloads and decrypts every chunk in a batch concurrently on the IO dispatcher, and returns the
 * results in the same order as the batch.
 */
package com.zallaro.data.transfer

import java.io.File
import javax.crypto.SecretKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

internal class DownloadChunksTask(
    private val batch: List<RemoteManifestChunk>,
    private val repository: TransferRepository,
    private val manifest: RemoteDriveManifest,
    private val key: SecretKey,
    private val file: File
) {
    /**
     * supervisorScope keeps one failed chunk from cancelling its siblings through the scope, but
     * awaitAll still rethrows the first failure.
     */
    suspend fun execute(): List<DownloadedPlaintextChunk> = supervisorScope {
        batch.map { chunk ->
            async(Dispatchers.IO) {
                DecryptChunkTask(repository, manifest, chunk, key, file).execute()
            }
        }.awaitAll()
    }
}
