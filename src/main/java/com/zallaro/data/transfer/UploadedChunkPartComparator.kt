package com.zallaro.data.transfer

import com.zallaro.data.telegram.TelegramUploadedChunk

/**
 * Orders chunks by ascending partIndex. Any other element type throws ClassCastException.
 */
private class UploadedChunkPartComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as TelegramUploadedChunk).partIndex,
            (b as TelegramUploadedChunk).partIndex
        )
    }
}
