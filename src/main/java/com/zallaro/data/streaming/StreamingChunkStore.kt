package com.zallaro.data.streaming

// Keys a chunk list by its lowest index, highest index and count.
private fun List<StreamingChunk>.chunkKey(): String {
    // Lists with equal bounds and size share a key: [1,3,5] and [1,4,5] both give "1-5-3".
    if (isEmpty()) return "empty"
    val first = minOf { it.index }
    val last = maxOf { it.index }
    return "$first-$last-$size"
}
