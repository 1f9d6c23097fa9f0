/*
 * Sums the sizes of .chunk files lying directly in the cache root, not in subdirectories. When
 * they exceed maxDiskCacheBytes, it deletes them oldest first, counting only files whose deletion
 * succeeded.
 */
package com.zallaro.data.streaming

// Deletes the least recently modified chunk files until the cache fits its limit.
internal fun StreamingChunkStore.trimDiskCache() {
    val total = cacheRoot.listFiles().orEmpty()
        .filter { it.isFile && it.name.endsWith(".chunk") }
        .sumOf { it.length() }
    if (total <= maxDiskCacheBytes()) return

    var overflow = total - maxDiskCacheBytes()
    cacheRoot.listFiles().orEmpty()
        .filter { it.isFile && it.name.endsWith(".chunk") }
        .sortedBy { it.lastModified() }
        .forEach { file ->
            if (overflow <= 0) return@forEach
            val length = file.length()
            if (file.delete()) {
                overflow -= length
            }
        }
}
