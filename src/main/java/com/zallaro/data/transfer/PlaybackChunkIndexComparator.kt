package com.zallaro.data.transfer

/**
 * Orders RemoteManifestChunk values by ascending index; equal indexes compare equal.
 */
class PlaybackChunkIndexComparator<T> : java.util.Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues((a as RemoteManifestChunk).index, (b as RemoteManifestChunk).index)
}
