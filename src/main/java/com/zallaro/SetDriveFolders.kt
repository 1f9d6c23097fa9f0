/*
 * Replaces the drive folders by reading the state value and assigning a copy.
 */
package com.zallaro

import com.zallaro.domain.models.DriveFolder

internal fun MainViewModel.setDriveFolders(items: List<DriveFolder>) {
    _uiState.value = _uiState.value.copy(driveFolders = items)
}
