/*
 * Carries a picked document's display name, MIME type, size and modification time.
 */
package com.zallaro.data.transfer

data class PickedDocumentMetadata(
    val displayName: String,
    val mimeType: String,
    val size: Long,
    val modifiedAtMillis: Long
)
