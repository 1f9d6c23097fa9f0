/*
 * Compares uploaded chunks by partIndex alone through compareValues, so two chunks with the same
 * index compare equal whatever their remote ids.
 */
package com.zallaro.data.transfer

import com.zallaro.data.telegram.TelegramUploadedChunk

/**
 * Orders chunks by ascending partIndex.
 */
private class UploadedChunkPartComparator : Comparator<TelegramUploadedChunk> {
    override fun compare(a: TelegramUploadedChunk, b: TelegramUploadedChunk): Int {
        return compareValues(
            a.partIndex,
            b.partIndex
        )
    }
}
