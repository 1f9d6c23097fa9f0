/*
 * Serializes an encrypted drive record and its uploaded parts into a version 2 JSON manifest
 * string. The record supplies the item id, creation time and the base64 nonce and ciphertext of
 * its encrypted metadata, while the parts are listed under blob with their remote ids, sizes and
 * SHA-256 digests. A playback proxy, when given, adds a second chunk list under derivatives in the
 * same shape.
 */
package com.zallaro.data.transfer

import com.zallaro.data.telegram.TelegramUploadedChunk
import com.zallaro.domain.models.EncryptedDriveRecord
import org.json.JSONArray
import org.json.JSONObject

object EncryptedManifestBuilder {
    fun build(
        record: EncryptedDriveRecord,
        chunks: List<TelegramUploadedChunk>,
        playbackProxy: EncryptedPreviewDerivative? = null,
    ): String {
        // The keys and fixed values here define the manifest's layout, so any change to them
        // alters every manifest produced.
        val manifest = JSONObject()
            .put("version", 2)
            .put("format", "telenav-encrypted-manifest")
            .put("drive_item_id", record.id)
            .put("created_at_millis", record.createdAtMillis)
            .put(
                "metadata",
                JSONObject()
                    .put("algorithm", "AES-256-GCM")
                    .put("version", 1)
                    .put("nonce", record.encryptedMetadataNonceBase64)
                    .put("ciphertext", record.encryptedMetadataCiphertextBase64),
            )
            .put(
                "blob",
                JSONObject()
                    .put("format", "STDF1")
                    .put("algorithm", "AES-256-GCM")
                    .put("chunked", true)
                    .put("chunk_count", chunks.size)
                    .put("encrypted_size", chunks.sumOf { it.encryptedSize })
                    .put(
                        "chunks",
                        JSONArray().apply {
                            // Parts are listed by partIndex whatever the input order, and sortedBy
                            // is stable, so duplicate indexes keep their input order. chunk_count
                            // and encrypted_size come from the list as given: an empty list yields
                            // 0, 0 and an empty array, and parts of 100 and 60 bytes give an
                            // encrypted_size of 160.
                            chunks.sortedBy { it.partIndex }.forEach { chunk ->
                                put(
                                    JSONObject()
                                        .put("index", chunk.partIndex)
                                        .put("remote_id", chunk.blobRemoteId)
                                        .put("encrypted_size", chunk.encryptedSize)
                                        .put("encrypted_sha256", chunk.encryptedSha256Hex),
                                )
                            }
                        },
                    ),
            )
            .put(
                "folder",
                JSONObject()
                    .put("kind", "saved_messages"),
            )

        // derivatives is present only when a playback proxy is passed; otherwise the key is
        // absent.
        if (playbackProxy != null) {
            manifest.put(
                "derivatives",
                JSONObject().put(
                    "playback_proxy",
                    JSONObject()
                        .put("format", "STDF1")
                        .put("algorithm", "AES-256-GCM")
                        .put("mime_type", playbackProxy.mimeType)
                        .put("plaintext_size", playbackProxy.plaintextSize)
                        .put("encrypted_size", playbackProxy.encryptedSize)
                        .put("chunk_count", playbackProxy.chunks.size)
                        .put(
                            "chunks",
                            JSONArray().apply {
                                // Proxy parts are sorted by partIndex the same way, and
                                // chunk_count here is the proxy's own list size, not the main
                                // blob's.
                                playbackProxy.chunks.sortedBy { it.partIndex }.forEach { chunk ->
                                    put(
                                        JSONObject()
                                            .put("index", chunk.partIndex)
                                            .put("remote_id", chunk.blobRemoteId)
                                            .put("encrypted_size", chunk.encryptedSize)
                                            .put("encrypted_sha256", chunk.encryptedSha256Hex),
                                    )
                                }
                            },
                        ),
                ),
            )
        }

        // Serialized in compact form, with no indentation.
        return manifest.toString()
    }
}
