/*
 * Records the parsed API ID as text in UI state and clears any message.
 */
package com.zallaro

import kotlinx.coroutines.flow.update

private fun MainViewModel.setTelegramApiId(parsedApiId: Int) {
    _uiState.update {
        it.copy(
            savedTelegramApiId = parsedApiId.toString(),
            message = null
        )
    }
}
