package com.zallaro.data.telegram

// Cancels the pending upload for the drive item, if any; failures are captured in the result.
private suspend fun TdLibClientManager.cancelDriveItemUpload(driveItemId: String?): Result<Unit>? =
    driveItemId?.let { runCatching { cancelInFlightUpload(it) } }
