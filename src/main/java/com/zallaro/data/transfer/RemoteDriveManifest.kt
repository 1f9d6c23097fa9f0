/*
 * Pairs an EncryptedDriveRecord with its chunks and an optional playback proxy, null by default.
 */
package com.zallaro.data.transfer

import com.zallaro.domain.models.EncryptedDriveRecord

internal data class RemoteDriveManifest(
    val record: EncryptedDriveRecord,
    val chunks: List<RemoteManifestChunk>,
    val playbackProxy: RemoteDerivative? = null,
)
