/*
 * Pairs a thumbnail's raw image bytes with their MIME type.
 */
package com.zallaro.data.transfer

data class PreviewThumbnail(
    val mimeType: String,
    val bytes: ByteArray
)
