package com.zallaro.data.transfer

/**
 * Reordering these constants changes their ordinal values.
 */
enum class TransferStage {
    Preparing,
    Encrypting,
    Uploading,
    Finalizing,
}
