package com.zallaro

import kotlinx.coroutines.flow.update

internal fun MainViewModel.refreshDriveItemsFail() {
    // Same as finish: the flag is cleared and the existing items stay in state.
    localState.update { it.copy(isDriveRefreshing = false) }
}
