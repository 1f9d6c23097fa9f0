/*
 * Authenticated encryption contract; decrypt must receive the same associated data given to
 * encrypt.
 */
package com.zallaro.data.crypto

import com.zallaro.data.crypto.models.EncryptedPayload

interface CryptoEngine {
    fun encrypt(plaintext: ByteArray, associatedData: ByteArray): EncryptedPayload
    fun decrypt(payload: EncryptedPayload, associatedData: ByteArray): ByteArray
}
