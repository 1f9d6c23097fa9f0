/*
 * Encrypts drive file metadata by encoding it with DriveMetadataCodec and passing the bytes to
 * CryptoEngine, then reverses both steps in the opposite order to decrypt.
 */
package com.zallaro.data.crypto

import com.zallaro.data.crypto.models.EncryptedPayload
import com.zallaro.domain.models.DriveFileMetadata

class MetadataEncryptor(
    private val cryptoEngine: CryptoEngine,
) {
    fun encrypt(metadata: DriveFileMetadata): EncryptedPayload {
        return cryptoEngine.encrypt(
            plaintext = DriveMetadataCodec.encode(metadata),
            associatedData = ASSOCIATED_DATA,
        )
    }

    fun decrypt(payload: EncryptedPayload): DriveFileMetadata {
        return DriveMetadataCodec.decode(
            bytes = cryptoEngine.decrypt(
                payload = payload,
                associatedData = ASSOCIATED_DATA,
            ),
        )
    }

    companion object {
        /**
         * The same constant is used in both directions and differs from the associated data of
         * file streams.
         */
        val ASSOCIATED_DATA = "secure-telegram-drive:metadata:v1".toByteArray(Charsets.UTF_8)
    }
}
