/*
 * Orders manifest chunks by ascending index; equal indexes compare as 0.
 */
package com.zallaro.data.transfer

internal class RemoteManifestChunkIndexComparator : Comparator<RemoteManifestChunk> {
  override fun compare(a: RemoteManifestChunk, b: RemoteManifestChunk): Int = compareValues(a.index, b.index)
}
