package com.zallaro.data.transfer

/**
 * Ascending by index.
 */
internal class DownloadedChunkIndexComparator : Comparator<DownloadedPlaintextChunk> { override fun compare(a: DownloadedPlaintextChunk, b: DownloadedPlaintextChunk): Int { return compareValues(a.index, b.index) } }
