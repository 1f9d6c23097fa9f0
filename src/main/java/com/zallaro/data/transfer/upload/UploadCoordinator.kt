/*
 * Forwards each upload command to an UploadQueueManager and exposes that manager's queue, adding
 * no logic of its own. Recovery, enqueue and clear suspend and need a coroutine, while pause,
 * resume, retry and cancel are plain calls keyed by upload id.
 */
package com.zallaro.data.transfer.upload

import android.net.Uri
import kotlinx.coroutines.flow.StateFlow

class UploadCoordinator(private val queueManager: UploadQueueManager) {
    /**
     * This is the manager's own flow object, so collectors see its updates directly.
     */
    val queue: StateFlow<List<UploadQueueItem>> = queueManager.queue

    suspend fun recoverUnfinishedUploads() {
        queueManager.recoverUnfinishedUploads()
    }

    suspend fun enqueueUploads(uris: List<Uri>, folderId: String): List<UploadQueueItem> {
        return queueManager.enqueue(uris, folderId)
    }

    fun pause(uploadId: String) {
        queueManager.pause(uploadId)
    }

    fun resume(uploadId: String) {
        queueManager.resume(uploadId)
    }

    fun retryFailed(uploadId: String) {
        queueManager.retryFailed(uploadId)
    }

    fun cancel(uploadId: String) {
        queueManager.cancel(uploadId)
    }

    suspend fun clear() {
        queueManager.clear()
    }
}
