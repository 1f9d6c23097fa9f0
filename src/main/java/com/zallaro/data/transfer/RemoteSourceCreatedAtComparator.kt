package com.zallaro.data.transfer

/**
 * Oldest first by remote createdAtMillis.
 */
internal class RemoteSourceCreatedAtComparator : Comparator<RemoteManifestSource> { override fun compare(a: RemoteManifestSource, b: RemoteManifestSource): Int { return compareValues(a.remote.createdAtMillis, b.remote.createdAtMillis) } }
