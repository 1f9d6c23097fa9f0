package com.zallaro.data.transfer

import java.io.File

/**
 * File-private type: only code in this same file can use it.
 */
internal data class DownloadedPlaintextChunk(
    val index: Int,
    val file: File,
    val plaintextSize: Long,
)
