/*
 * Sets the driveRefreshing flag through an atomic UI state update.
 */
package com.zallaro

import kotlinx.coroutines.flow.update

internal fun MainViewModel.refreshDriveItemsStart() {
    _uiState.update { it.copy(driveRefreshing = true) }
}
