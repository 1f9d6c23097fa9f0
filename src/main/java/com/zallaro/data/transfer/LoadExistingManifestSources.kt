/*
 * Returns the sources of a full manifest load, or null when that load fails.
 */
package com.zallaro.data.transfer

internal suspend fun TransferRepository.loadExistingManifestSources(): List<RemoteManifestSource>? = loadRemoteManifestSources(null).getOrNull()?.sources
