package com.zallaro.data.transfer

/**
 * Strips a fixed 33-byte overhead per chunk, so 1057 becomes 1024. Sizes below 33 clamp to 0
 * rather than going negative.
 */
private fun RemoteManifestChunk.plaintextSizeFromEncrypted(): Long = (encryptedSize - 33L).coerceAtLeast(0L)
