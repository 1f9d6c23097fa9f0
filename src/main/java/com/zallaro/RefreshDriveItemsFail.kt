/*
 * Clears the driveRefreshing flag through an atomic UI state update.
 */
package com.zallaro

import kotlinx.coroutines.flow.update

internal fun MainViewModel.refreshDriveItemsFail() {
    _uiState.update { it.copy(driveRefreshing = false) }
}
