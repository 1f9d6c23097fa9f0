/*
 * Playback origins: local original, encrypted cloud copy or decrypted cache.
 */
package com.zallaro.data.transfer

enum class TransferPlaybackSource {
    LocalOriginal,
    CloudEncrypted,
    CachedDecrypted,
}
