package com.zallaro.data.transfer

/**
 * Sorts manifest chunks by ascending index. Equal indices compare as 0.
 */
class TransferRepositoryStreamingSessionForSortedBy<T> : Comparator<RemoteManifestChunk> {
    override fun compare(a: RemoteManifestChunk, b: RemoteManifestChunk): Int {
        return compareValues<Int>(a.index, b.index)
    }
}
