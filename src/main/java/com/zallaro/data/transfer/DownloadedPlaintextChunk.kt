package com.zallaro.data.transfer

import java.io.File

/**
 * A downloaded chunk's decrypted file, shared by the transfer code of this module.
 */
internal data class DownloadedPlaintextChunk(
    val index: Int,
    val file: File,
    val plaintextSize: Long,
)
