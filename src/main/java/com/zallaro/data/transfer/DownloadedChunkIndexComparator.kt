package com.zallaro.data.transfer

/**
 * Ascending by index; any element that is not a DownloadedPlaintextChunk throws
 * ClassCastException.
 */
class DownloadedChunkIndexComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { return compareValues(((a as DownloadedPlaintextChunk).index), ((b as DownloadedPlaintextChunk).index)) } }
