/*
 * Bundles the optional video derivatives and thumbnail produced for an upload's preview.
 */
package com.zallaro.data.transfer

internal data class UploadPreviewArtifacts(
    val videoDerivatives: GeneratedVideoDerivatives?,
    val thumbnail: PreviewThumbnail?,
)
