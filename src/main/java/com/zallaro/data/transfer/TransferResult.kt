/*
 * The outcome of a transfer action: a success flag and a message for the user.
 */
package com.zallaro.data.transfer

data class TransferResult(
    val ok: Boolean,
    val message: String,
)
