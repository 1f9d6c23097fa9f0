/*
 * Unlocks, restores the Telegram session, then routes the UI by auth state: refresh data when
 * ready, else clear folders and show Telegram.
 */
package com.zallaro

import com.zallaro.data.telegram.TelegramAuthState
import com.zallaro.ui.navigation.MainTab

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.unlockAndRestoreSession(unlock: suspend () -> Unit) {
    // If unlock throws, the session is never restored.
    unlock()
    container.telegramRepository.restoreSession()

    // Auth state is read once after restore returns; later changes are not handled here.
    when (container.telegramRepository.authState.value) {
        TelegramAuthState.Ready -> {
            refreshTelegramProfile()
            refreshDriveItems()
            _uiState.update { state ->
                if (state.selectedTab == MainTab.Telegram) {
                    state.copy(selectedTab = MainTab.Home)
                } else {
                    state
                }
            }
        }

        // Still restoring, so nothing is refreshed; only the tab moves off Telegram.
        TelegramAuthState.Restoring -> {
            _uiState.update { state ->
                if (state.selectedTab == MainTab.Telegram) {
                    state.copy(selectedTab = MainTab.Home)
                } else {
                    state
                }
            }
        }

        else -> {
            refreshDriveFolders(emptyList())
            _uiState.update { it.copy(selectedTab = MainTab.Telegram) }
        }
    }
}
