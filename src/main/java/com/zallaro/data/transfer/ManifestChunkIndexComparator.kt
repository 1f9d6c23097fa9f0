package com.zallaro.data.transfer

/**
 * Ascending by index; any element that is not a RemoteManifestChunk throws ClassCastException.
 */
class ManifestChunkIndexComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues(((a as RemoteManifestChunk).index), ((b as RemoteManifestChunk).index)) } }
