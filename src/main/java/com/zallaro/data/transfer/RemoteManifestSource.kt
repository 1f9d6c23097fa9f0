/*
 * Pairs a TelegramRemoteManifest with the RemoteDriveManifest held alongside it.
 */
package com.zallaro.data.transfer

import com.zallaro.data.telegram.TelegramRemoteManifest

internal data class RemoteManifestSource(
    val remote: TelegramRemoteManifest,
    val manifest: RemoteDriveManifest,
)
