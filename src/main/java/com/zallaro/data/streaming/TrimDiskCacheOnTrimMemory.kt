/*
 * Passes trimDiskCache half the maxDiskCacheBytes() limit, the same target as the low-memory trim.
 */
package com.zallaro.data.streaming

private suspend fun StreamingChunkStore.trimDiskCacheOnTrimMemory() {
    trimDiskCache(maxDiskCacheBytes() / 2)
}
