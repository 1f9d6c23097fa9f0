/*
 * Deletes the selected drive records from Telegram and then clears every local copy of them. The
 * ids are cleaned up first. Each record's manifest is then loaded to collect all of its remote
 * object ids, and the master-index sources are read before the remote delete runs. Local caches,
 * cache directories and the drive index cache are cleared only after the remote delete succeeds.
 * The master index is rewritten last. A failed manifest load or a failed delete returns early with
 * a failed TransferResult, but a failed index rewrite does not.
 */
package com.zallaro.data.transfer

import com.zallaro.domain.models.DriveItem
import java.io.File

internal suspend fun deleteDriveItems(
    recordIds: Collection<String>,
    repository: TransferRepository
): TransferResult {
    // Ids are trimmed, blanks dropped and duplicates removed, so " a", "a" and "" become the
    // single id "a". The count in the success message comes from this list.
    val requestedIds = recordIds
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    if (requestedIds.isEmpty()) return TransferResult(false, "Select at least one file to delete.")

    // The non-local return stops at the first manifest that fails to load, so nothing is deleted
    // unless every selected record loads.
    val manifests = requestedIds.map { recordId ->
        repository.loadManifestForRecord(recordId).getOrElse { error ->
            return TransferResult(
                false,
                error.message ?: "Could not find one of the selected files in Telegram."
            )
        }
    }
    // Collects the chunk, blob, manifest and playback-proxy chunk ids, dropping blanks and repeats
    // so each object is requested once.
    val remoteIds = manifests
        .flatMap { manifest ->
            buildList {
                addAll(manifest.record.telegramChunkRemoteIds)
                manifest.record.telegramBlobRemoteId?.let(::add)
                manifest.record.telegramManifestRemoteId?.let(::add)
                addAll(manifest.playbackProxy?.chunks?.map { it.remoteId }.orEmpty())
            }
        }
        .filter { it.isNotBlank() }
        .distinct()
    // Null when loading fails, and then the index rewrite below is skipped.
    val existingMasterIndexSources = repository.loadRemoteManifestSources(null).getOrNull()?.sources

    // Local state is changed only after this remote delete succeeds.
    repository.telegramRepository.deleteEncryptedObjects(remoteIds).getOrElse { error ->
        return TransferResult(false, error.message ?: "Telegram delete failed.")
    }

    requestedIds.forEach { recordId ->
        repository.pendingMasterIndexSources.remove(recordId)
        repository.remoteManifestCache.remove(recordId)
        repository.remoteManifestSourceCache.remove(recordId)
        repository.imageHdCacheDir(recordId).deleteRecursively()
        File(repository.context.cacheDir, "previews/${recordId}").deleteRecursively()
        File(repository.context.cacheDir, "telegram_downloads/${recordId}").deleteRecursively()
        File(repository.context.cacheDir, "telegram_preview_downloads/${recordId}").deleteRecursively()
    }
    repository.saveDriveIndexCache(
        repository.loadDriveIndexCache().filterNot { item -> item.id in requestedIds }
    )

    // Rewrite the remote master index without the deleted records; disable it if the upload fails.
    existingMasterIndexSources?.let { sources ->
        repository.uploadRemoteMasterIndex(
            sources.filterNot { source -> source.manifest.record.id in requestedIds }
        ).onFailure {
            repository.disableRemoteMasterIndex()
        }
    }

    // Exactly one id gives "1 file". Three ids give "Deleted 3 files from Telegram."
    val deletedLabel = if (requestedIds.size == 1) "1 file" else "${requestedIds.size} files"
    return TransferResult(true, "Deleted $deletedLabel from Telegram.")
}
