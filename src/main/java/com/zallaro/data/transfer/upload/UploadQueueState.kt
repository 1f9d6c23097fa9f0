/*
 * Upload lifecycle states, stored by name; a renamed constant reads back as QUEUED.
 */
package com.zallaro.data.transfer.upload

enum class UploadQueueState {
    QUEUED,
    PREPARING,
    UPLOADING,
    STALLED,
    PAUSED,
    FAILED,
    COMPLETING,
    COMPLETED,
    CANCELLED,
}
