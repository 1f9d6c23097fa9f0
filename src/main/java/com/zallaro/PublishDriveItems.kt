/*
 * Replaces the drive items and folders and sets the refreshing flag together in one atomic UI
 * state update.
 */
package com.zallaro

import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveItem

import kotlinx.coroutines.flow.update

internal fun MainViewModel.publishDriveItems(
    items: List<DriveItem>,
    folders: List<DriveFolder>,
    refreshing: Boolean,
) {
    _uiState.update {
        it.copy(driveItems = items, driveFolders = folders, driveRefreshing = refreshing)
    }
}
