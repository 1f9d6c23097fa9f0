/*
 * Holds a local document's size in bytes and last-modified time in milliseconds.
 */
package com.zallaro.data.transfer

data class LocalOriginalDocumentMetadata(
    val sizeBytes: Long,
    val modifiedAtMillis: Long,
)
