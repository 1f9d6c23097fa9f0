/*
 * Clears the driveRefreshing flag, exactly as the failure path does.
 */
package com.zallaro

import kotlinx.coroutines.flow.update

internal fun MainViewModel.refreshDriveItemsFinish() {
    _uiState.update { it.copy(driveRefreshing = false) }
}
