package com.zallaro

import kotlinx.coroutines.flow.update

private fun MainViewModel.setTelegramApiId(parsedApiId: Int) {
    // A parsed id clears any earlier API error and is stored as text.
    localState.update {
        it.copy(
            telegramApiId = parsedApiId.toString(),
            telegramApiError = null
        )
    }
}
