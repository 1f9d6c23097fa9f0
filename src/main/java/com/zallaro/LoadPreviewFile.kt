/*
 * Fetches a preview for one record on the IO dispatcher, then either fills the active preview
 * fields and cache in the UI state or clears those fields and sets an error message.
 */
package com.zallaro

import com.zallaro.domain.models.DriveItem

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.loadPreviewFile(item: DriveItem?, recordId: String) {
    // A null item or missing mime type becomes an empty string, so it counts as non-image and gets
    // no delay.
    val imagePreview = item?.metadata?.mimeType.orEmpty().startsWith("image/")
    if (imagePreview) delay(1_000)
    runCatching {
        withContext(Dispatchers.IO) {
            container.transferRepository.preparePreviewFile(recordId)
        }
    }.onSuccess { preview ->
        _uiState.update {
            // The title prefers the item's original filename over the preview's display name, and
            // the preview is also cached under recordId.
            it.copy(
                activePreviewRecordId = recordId,
                activePreview = preview,
                activePreviewTitle = item?.metadata?.originalFilename ?: preview.displayName,
                activePreviewMimeType = preview.mimeType,
                activePreviewThumbnailMimeType = preview.thumbnailMimeType,
                activePreviewThumbnailBytesBase64 = preview.thumbnailBytesBase64,
                previewCache = it.previewCache.withPreview(recordId, preview),
                message = null,
            )
        }
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // Cancellation is rethrown before this point, so a cancelled load never reaches this
        // update and leaves the state untouched.
        _uiState.update {
            it.copy(
                activePreviewRecordId = "",
                activePreview = null,
                activePreviewTitle = null,
                activePreviewMimeType = "",
                activePreviewThumbnailMimeType = "",
                activePreviewThumbnailBytesBase64 = "",
                message = error.message ?: "Preview failed.",
            )
        }
    }
}
