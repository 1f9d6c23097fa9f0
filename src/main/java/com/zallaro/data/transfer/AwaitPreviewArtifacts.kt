/*
 * Suspends until the preview-artifacts job finishes, then returns its nullable result or rethrows
 * its failure.
 */
package com.zallaro.data.transfer

import kotlinx.coroutines.Deferred

internal suspend fun awaitPreviewArtifacts(
    previewArtifactsJob: Deferred<UploadPreviewArtifacts?>
): UploadPreviewArtifacts? {
    return previewArtifactsJob.await()
}
