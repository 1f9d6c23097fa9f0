/*
 * Groups manifest sources with a nullable index remote id and master-index flag.
 */
package com.zallaro.data.transfer

internal data class RemoteManifestLoad(
    val sources: List<RemoteManifestSource>,
    val indexRemoteId: String?,
    val fromMasterIndex: Boolean,
)
