package com.zallaro.data.transfer

/**
 * Ascending by index.
 */
internal class ManifestChunkIndexComparator : Comparator<RemoteManifestChunk> { override fun compare(a: RemoteManifestChunk, b: RemoteManifestChunk): Int { return compareValues(a.index, b.index) } }
