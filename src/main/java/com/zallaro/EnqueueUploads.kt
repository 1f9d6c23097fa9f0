/*
 * Forwards URIs and a folder ID to the upload coordinator, returning its queue items.
 */
package com.zallaro

import android.net.Uri

import com.zallaro.data.transfer.upload.UploadQueueItem

internal suspend fun MainViewModel.enqueueUploads(uris: List<Uri>, folderId: String): List<UploadQueueItem> =
    container.uploadCoordinator.enqueueUploads(uris, folderId)
