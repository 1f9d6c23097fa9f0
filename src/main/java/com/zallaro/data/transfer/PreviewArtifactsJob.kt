/*
 * Builds the preview artifacts for one picked item: media derivatives from
 * VideoDerivativeGenerator, plus a thumbnail taken from those derivatives or, when there is none,
 * from the repository.
 */
package com.zallaro.data.transfer

import android.net.Uri

internal class PreviewArtifactsJob(
    private val repository: TransferRepository,
    private val metadata: PickedDocumentMetadata,
    private val uri: Uri,
    private val itemId: String
) {
    suspend operator fun invoke(): UploadPreviewArtifacts {
        if (!repository.shouldBuildPreviewArtifacts(metadata)) {
            return UploadPreviewArtifacts(
                null,
                null
            )
        }

        // Any exception during generation yields null here, so the job falls back to the
        // repository thumbnail instead of failing.
        val mediaDerivatives = runCatching {
            VideoDerivativeGenerator(repository.context).generate(
                sourceUri = uri,
                mimeType = metadata.mimeType,
                itemId = itemId,
                sourceSizeBytes = metadata.size
            )
        }.getOrNull()

        return UploadPreviewArtifacts(
            mediaDerivatives,
            mediaDerivatives?.thumbnail ?: repository.buildPreviewThumbnail(uri, metadata.mimeType)
        )
    }
}
