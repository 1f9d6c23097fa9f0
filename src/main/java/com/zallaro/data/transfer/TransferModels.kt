/*
 * Stages of an upload; label gives display text, showing Encrypting as Securing and Finalizing as
 * Finishing.
 */
package com.zallaro.data.transfer

enum class TransferStage {
    Preparing,
    Encrypting,
    Uploading,
    Finalizing,
}

fun TransferStage.label(): String = when (this) {
    TransferStage.Preparing -> "Preparing"
    TransferStage.Encrypting -> "Securing"
    TransferStage.Uploading -> "Uploading"
    TransferStage.Finalizing -> "Finishing"
}
