package com.zallaro

import com.zallaro.domain.models.DriveFolder

internal fun MainViewModel.refreshDriveFolders(items: List<DriveFolder>) {
    // Replaces only driveFolders; items and the refresh flag keep their values.
    localState.value = localState.value.copy(driveFolders = items)
}
