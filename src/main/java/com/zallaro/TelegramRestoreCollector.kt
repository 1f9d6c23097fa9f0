/*
 * Clears the session-restoring flag in UI state once Telegram auth reports any state other than
 * Restoring.
 */
package com.zallaro

import com.zallaro.data.telegram.TelegramAuthState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class TelegramRestoreCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<TelegramAuthState> {

    override suspend fun emit(value: TelegramAuthState) {
        // Checking the flag first skips a redundant update when it is already false.
        if (value != TelegramAuthState.Restoring && viewModel._uiState.value.telegramSessionRestoring) {
            viewModel._uiState.update { it.copy(telegramSessionRestoring = false) }
        }
    }

}
