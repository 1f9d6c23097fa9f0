/*
 * Lists drive items, preferring the local index cache on a plain unlimited call. Otherwise it
 * loads remote manifests and decrypts them with the vault key into items sorted newest first. A
 * remote load failure falls back to whatever the cache holds.
 */
package com.zallaro.data.transfer

import com.zallaro.data.crypto.AesGcmCryptoEngine
import com.zallaro.data.crypto.MetadataEncryptor
import com.zallaro.domain.models.DriveItem

internal suspend fun TransferRepository.listDriveItemsOnIo(maxManifests: Int?, forceRemote: Boolean): List<DriveItem> {
    // A non-empty cache is returned at once after scheduling a refresh; an empty cache falls
    // through to the remote load.
    if (maxManifests == null && !forceRemote) {
        val cachedItems = loadDriveIndexCache()
        if (cachedItems.isNotEmpty()) {
            scheduleCachedDriveIndexRefresh()
            return cachedItems
        }
    }
    val manifestLoad = loadRemoteManifestSources(maxManifests).getOrElse {
        return loadDriveIndexCache()
    }
    val vaultKey = vaultRepository.requireVaultSecretKey()
    val metadataEncryptor = MetadataEncryptor(AesGcmCryptoEngine(vaultKey))
    val manifests = manifestLoad.sources.map { it.manifest }
    if (maxManifests == null) {
        replaceRemoteManifestSourceCache(manifestLoad.sources)
    } else {
        mergeRemoteManifestSourceCache(manifestLoad.sources)
    }
    val items = manifests
        .mapNotNull { manifest -> manifestToDriveItem(manifest, metadataEncryptor) }
        .sortedByDescending { it.metadata.modifiedAtMillis }
    // A limited load is saved only if nothing is cached yet and it found at least 12 items. For
    // example, 15 items are saved, but 8 are not.
    if (maxManifests == null || (items.size >= 12 && loadDriveIndexCache().isEmpty())) {
        saveDriveIndexCache(items)
    }
    // Only a full load that did not come from the master index, and found sources, uploads a new
    // master index.
    if (maxManifests == null && !manifestLoad.fromMasterIndex && manifestLoad.sources.isNotEmpty()) {
        uploadRemoteMasterIndex(manifestLoad.sources)
    }
    return items
}
