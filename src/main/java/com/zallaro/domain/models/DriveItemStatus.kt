/*
 * Lists the four values a drive item's status can take.
 */
package com.zallaro.domain.models

enum class DriveItemStatus {
    Uploading,
    Uploaded,
    Downloading,
    Failed
}
