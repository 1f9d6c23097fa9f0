/*
 * Deletes the Telegram parts behind upload chunk records and skips blank or repeated part ids. It
 * returns without a call when none remain and throws if the delete fails.
 */
package com.zallaro.data.transfer

import com.zallaro.data.transfer.upload.UploadChunkRecord

internal suspend fun deleteRemoteUploadChunks(
    chunks: List<UploadChunkRecord>,
    repository: TransferRepository
) {
    val remoteIds = chunks
        .map { it.telegramPartId }
        .filter { it.isNotBlank() }
        .distinct()
    if (remoteIds.isEmpty()) return
    repository.telegramRepository.deleteEncryptedObjects(remoteIds).getOrThrow()
}
