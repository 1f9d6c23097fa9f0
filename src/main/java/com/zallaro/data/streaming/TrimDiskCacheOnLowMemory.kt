/*
 * Calls trimDiskCache with half of maxDiskCacheBytes(), so a 100 MB limit gives 50 MB.
 */
package com.zallaro.data.streaming

private suspend fun StreamingChunkStore.trimDiskCacheOnLowMemory() {
    trimDiskCache(maxDiskCacheBytes() / 2)
}
